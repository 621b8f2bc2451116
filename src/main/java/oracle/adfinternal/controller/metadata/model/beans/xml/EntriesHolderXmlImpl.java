package oracle.adfinternal.controller.metadata.model.beans.xml;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.beans.CollectionEntry;
import oracle.adf.controller.metadata.model.beans.ListEntriesHolder;
import oracle.adf.controller.metadata.model.beans.ManagedPropertyType;
import oracle.adf.controller.metadata.model.beans.MapEntriesHolder;
import oracle.adf.controller.metadata.model.beans.MapEntry;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.metadata.model.xml.UIInfoXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A holder of list-entries and map-entries.
 */
public class EntriesHolderXmlImpl extends UIInfoXmlImpl 
  implements ListEntriesHolder, MapEntriesHolder{

  /**Returns the entries of the value elements of either the list-entries or array-entries node.
   * @return the entries of the value elements.
   */
  public List<CollectionEntry> getListEntries() {
    return mListEntries;
  }
    
  /**
   * Returns the value-class element that belongs to the list-entries or array-entries.
   * @return the value class
   */
  public String getListValueClass() {
    return mListValueClass;
  }


  /**
   * Returns a list containing Map entries.
   * @return a list containing Map entries.
   */
  public List<MapEntry> getMapEntries() {
    return mMapEntries;
  }
    
  /**
   * Returns the value-class that belongs to the entries holder.
   * @return the value-class;
   */
  public String getMapValueClass() {
    return mMapValueClass;
  }
    
  /**
   * Returns the key-class that belongs to the entries holder.
   * @return the key-class;
   */
  public String getMapKeyClass() {
    return mMapKeyClass;
  }

  protected EntriesHolderXmlImpl() {
    super();
  }
  
  /**
   * Parses a node to form either a MapEntriesHolder or ListEntriesHolder 
   * specified by the node type (list entries or map entries respectively).
   * 
   * @param pc The parsing context in which this element exists.
   * @param node The node to be parsed.
   * @return either a MapEntriesHolder or a ListEntriesHolder depending on 
   * the type of node, or null.
   */
  public static EntriesHolderXmlImpl parse(ParsingContext pc, Node node){
  
    // Unlike CollectionEntryXmlImpl.parse, this has no null check, so node must not be null.
    NodeList children = node.getChildNodes();
    int count = children.getLength();
    // An element with no child nodes is logged as empty and yields no holder.
    if (count == 0)
    {
      LOG.warning("PARSE_EMPTY_ELEMENT", 
                  XmlUtil.addLocation(LOG, pc, node.getNodeName()));
      return null;
    }

    // Absent sections leave null class names and empty lists, so a parsed holder never has null
    // entry lists.
    String listClazz = null;
    List<CollectionEntry> listEntries = Collections.emptyList();
    String mapKeyClazz = null;
    String mapValueClazz = null;
    List<MapEntry> mapEntries = Collections.emptyList();
    // One holder may carry both list-entries and map-entries. If either element appears more than
    // once, the last one wins.
    for (int i = 0; i < count; i++)
    {
      Node child = children.item(i);
      String name = child.getNodeName();
      if ("list-entries".equals(name)) {
        listClazz = 
            XmlUtil.getNullifiedAndTrimmedNodeText(
                      XmlUtil.getChildByName(child, "value-class"));
        listEntries = ManagedBeanXmlImpl.parseListEntries(pc, child);
      } 
      else if ("map-entries".equals(name)) {
        mapKeyClazz = 
            XmlUtil.getNullifiedAndTrimmedNodeText(
                      XmlUtil.getChildByName(child, "key-class"));
        mapValueClazz = 
            XmlUtil.getNullifiedAndTrimmedNodeText(
                      XmlUtil.getChildByName(child, "value-class"));
        mapEntries = ManagedBeanXmlImpl.parseMapEntries(pc, child);
      }                         
    }

    EntriesHolderXmlImpl.Builder builder = (new EntriesHolderXmlImpl.Builder())
      .listValueClass(listClazz).listEntries(listEntries)
      .mapKeyClass(mapKeyClazz).mapValueClass(mapValueClazz)
      .mapEntries(mapEntries);
    
    builder.parsingContext(pc);

    return builder.build();
  }

  /**
   * Sets the value of the value-class element of the list-entries node (or array-entries node).
   * If the value class is null, then the value-class element will be removed.
   * @param clazz the value of the value-class element of the list-entries node.
   * @return false if the value class is null and list entries do not exist,
   * or if the operation fails.
   */
  public boolean setListValueClass(String clazz) {
    if(!checkModificationAllowed()){
      return false;
    }
    
    ParsingContext pc = getParsingContext();
    
    // Only the direct list-entries child of this holder's node is used.
    Node listEntriesNode = XmlUtil.getChildByName(getNode(), "list-entries");
    
    // Clean up given value class.
    String trimmedListClazz = XmlUtil.nullifyAndTrim(clazz);
    // A null or blank class means remove the value-class element. Without list-entries there is
    // nothing to remove, and the call returns false.
    if(trimmedListClazz == null){
      // If the list entries node exist, remove the class. Otherwise do nothing and return false.
      if(listEntriesNode != null){
        // Remove the value class node under the list entries node without removing the list entries node.
        return XmlUtil.setAddOrRemoveNode(pc, listEntriesNode, "value-class", null);
      }
      else{
        return false;
      }
    }
    
    // If the list node does not exist, create it.
    if(listEntriesNode == null){
      // Create a list entries node and insert into the current document.
      listEntriesNode = XmlUtil.createAndInsertNode(pc, getNode(), "list-entries");
    }
    
    // Create a value class node and insert into the list entries node.
    if(XmlUtil.createAndInsertNode(pc, listEntriesNode, "value-class", trimmedListClazz) != null){
      return true;
    }
    else{
      return false;
    }
  }

  /**
   * Sets the value of the value-class element of the map-entries node (or array-entries node).
   * If the value class is null, then the value-class element will be removed.
   * @param clazz the value of the value-class element of the map-entries node.
   * @return false if the value class is null and map entries do not exist,
   * or if the operation fails.
   */
  public boolean setMapValueClass(String clazz) {
    if(!checkModificationAllowed()){
      return false;
    }
    
    ParsingContext pc = getParsingContext();
    
    // Same rules as setListValueClass, applied to the map-entries element.
    Node mapEntriesNode = XmlUtil.getChildByName(getNode(), "map-entries");
    
    // Clean up given value class.
    String trimmedMapClazz = XmlUtil.nullifyAndTrim(clazz);
    if(trimmedMapClazz == null){
      // If the map entries node exist, remove the class. Otherwise do nothing and return false.
      if(mapEntriesNode != null){
        // Remove the value class node under the map entries node without removing the map entries node.
        return XmlUtil.setAddOrRemoveNode(pc, mapEntriesNode, "value-class", null);
      }
      else{
        return false;
      }
    }
    
    // If the map node does not exist, create it.
    if(mapEntriesNode == null){
      // Create a map entries node and insert into the current document.
      mapEntriesNode = XmlUtil.createAndInsertNode(pc, getNode(), "map-entries");
    }
    
    // Create a value class node and insert into the map entries node.
    if(XmlUtil.createAndInsertNode(pc, mapEntriesNode, "value-class", trimmedMapClazz) != null){
      return true;
    }
    else{
      return false;
    }
  }

  /**
   * Sets the value of the key-class element of the map-entries (or array-entries) node.
   * If the key class is null, then the key-class element will be removed.
   * @param clazz the value of the key-class element of the map-entries (or array-entries) node.
   * @return false if the key class is null and map entries do not exist,
   * or if the operation fails.
   */
  public boolean setMapKeyClass(String clazz) {
    if(!checkModificationAllowed()){
      return false;
    }
    
    ParsingContext pc = getParsingContext();
    
    Node mapEntriesNode = XmlUtil.getChildByName(getNode(), "map-entries");
    
    // Clean up given key class.
    String trimmedMapClazz = XmlUtil.nullifyAndTrim(clazz);
    // A null or blank key class removes key-class but leaves map-entries and its value-class in
    // place.
    if(trimmedMapClazz == null){
      // If the map entries node exist, remove the class. Otherwise do nothing and return false.
      if(mapEntriesNode != null){
        // Remove the key class node under the map entries node without removing the map entries node.
        return XmlUtil.setAddOrRemoveNode(pc, mapEntriesNode, "key-class", null);
      }
      else{
        return false;
      }
    }
    
    // If the map node does not exist, create it.
    if(mapEntriesNode == null){
      // Create a map entries node and insert into the current document.
      mapEntriesNode = XmlUtil.createAndInsertNode(pc, getNode(), "map-entries");
    }
    
    // Create a key class node and insert into the map entries node.
    if(XmlUtil.createAndInsertNode(pc, mapEntriesNode, "key-class", trimmedMapClazz) != null){
      return true;
    }
    else{
      return false;
    }
  }




  /**
   * Removes the list entry given the entry object.
   * This is a collective operation in that after removal, if there are no more entries 
   * in the list-entries (or array-entries), then the list-entries (or array-entries) 
   * node is removed from the document.
   * @param entry the entry object.
   * @return true if the list entry exists and was removed as described above.
   */
  public boolean removeListEntry(CollectionEntry entry) {
    if(!checkModificationAllowed()){
      return false;
    }
    
    ParsingContext pc = getParsingContext();
    
    if(entry == null){
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_LIST_ENTRY");
      return false;
    }
    
    // Check if the entry exist. Log an error if not.
    if(!mListEntries.contains(entry)){
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_LIST_ENTRY_NOT_FOUND");
      return false;
    }
    Node entriesHolderNode = getNode();
    // The entry's DOM node is expected to be a child of this list-entries element.
    Node listEntriesNode = XmlUtil.getChildByName(entriesHolderNode, "list-entries");
    
    // If the entry exists, check if there are other list entries.
    if(mListEntries.size() == 1){
      // Last entry: remove the whole list entries node.
      return XmlUtil.removeNode(entriesHolderNode, listEntriesNode);
    }
    
    // Remove from the node
    return XmlUtil.removeNode(listEntriesNode, entry.getNode());
  }

  /**
   * Adds a list entry. Does the equivalent operation of 
   * ManagedBeanEditor.setListProperty(<i>property name</i>, builder). If the entry is 
   * null, this is a noop.
   * 
   * @param entry the entry to add.
   * @return true if an entry was successfully added.
   */
  public boolean addListEntry(CollectionEntry entry) {
    if(!checkModificationAllowed()){
      return false;
    }
    
    ParsingContext pc = getParsingContext();
    
    if(entry == null){
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_LIST_ENTRY");
      return false;
    }
    
    // The property is switched to list type before any entry is inserted. If the switch fails, no
    // list-entries element is created.
    if (!ManagedPropertyXmlImpl.changePropertyToType(getNode(), 
                                                         ManagedPropertyType.LIST, false)) {
      return false;
    }
    
    Node entriesHolderNode = getNode();
    Node listEntriesNode = XmlUtil.getChildByName(entriesHolderNode, "list-entries");
    
    if(listEntriesNode == null){
      // Create a list-entries node and insert into the entry holder node.
      listEntriesNode = XmlUtil.createAndInsertNode(pc, entriesHolderNode, "list-entries");
    }
    
    // A null here means list-entries could not be created.
    if(listEntriesNode == null){
      return false;
    }
    
    // This inserts the entry's own DOM node. mListEntries is not updated.
    return XmlUtil.insertNode(pc, listEntriesNode, entry.getNode());
  }

  /**
   * Adds a map entry. 
   * Does the equivalent operation of 
   * ManagedBeanEditor.setMapProperty(<i>property name</i>, builder). If the entry is 
   * null, this is a noop.
   * 
   * @param entry the entry to add.
   * @return true if an entry was successfully added as described above.
   */
  public boolean addMapEntry(MapEntry entry) {
    if(!checkModificationAllowed()){
      return false;
    }
    
    ParsingContext pc = getParsingContext();
    
    if(entry == null){
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_MAP_ENTRY");
      return false;
    }
    
    // Same as addListEntry, with the property switched to map type first.
    if (!ManagedPropertyXmlImpl.changePropertyToType(getNode(), 
                                                         ManagedPropertyType.MAP, false)) {
      return false;
    }
    
    Node entriesHolderNode = getNode();
    Node mapEntriesNode = XmlUtil.getChildByName(entriesHolderNode, "map-entries");
    
    if(mapEntriesNode == null){
      // Create a map-entries node and insert into the entry holder node.
      mapEntriesNode = XmlUtil.createAndInsertNode(pc, entriesHolderNode, "map-entries");
    }
    
    if(mapEntriesNode == null){
      return false;
    }
    
    return XmlUtil.insertNode(pc, mapEntriesNode, entry.getNode());
  }

  /**
   * Removes a map entry from the document object model. If there are no more entries in the map-entries
   * node, then this is also removed from the document. The entry must exist,
   * otherwise an error is logged and false is returned.
   * 
   * @param entry the entry to be deleted.
   * @return true if the entry exist and was deleted from the document object model.
   */
  public boolean removeMapEntry(MapEntry entry) {
    if(!checkModificationAllowed()){
      return false;
    }
    
    ParsingContext pc = getParsingContext();
    
    if(entry == null){
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_MAP_ENTRY");
      return false;
    }
    
    // Check if the entry exist. Log an error if not.
    if(!mMapEntries.contains(entry)){
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_MAP_ENTRY_NOT_FOUND");
      return false;
    }
    Node entriesHolderNode = getNode();
    Node mapEntriesNode = XmlUtil.getChildByName(entriesHolderNode, "map-entries");
    
    // If the entry exists, check if there are other map entries.
    if(mMapEntries.size() == 1){
      // Last entry: remove the whole map entries node.
      return XmlUtil.removeNode(entriesHolderNode, mapEntriesNode);
    }
    
    // Remove from the node
    return XmlUtil.removeNode(mapEntriesNode, entry.getNode());
  }


  /**
   * Returns true if the given object is the same as this.
   * @param other the given object.
   * @return true if the given object is the same as this.
   */
  boolean equivalent(EntriesHolderXmlImpl other) {
    
    if(this == other){
      return true;
    }
    
    // Compare the list and map value class.
    boolean result = equals(mListValueClass, other.mListValueClass)
                        && equals(mMapValueClass, other.mMapValueClass)
                        && equals(mMapKeyClass, other.mMapKeyClass)
                        && super.equivalent(other, true);
    
    if(!result){
      return false;
    }
    
    // Compares the list entries.
    
    // Entries must be of the same size.       
    if(mListEntries.size()!=other.mListEntries.size()){
      return false;
    }
    
    // Loop through the objects to compare each element.
    for(int i=0;i<mListEntries.size();i++){
      // The cast requires CollectionEntryXmlImpl entries; any other implementation throws
      // ClassCastException.
      CollectionEntryXmlImpl oldListEntry = (CollectionEntryXmlImpl)mListEntries.get(i);
      CollectionEntryXmlImpl newListEntry = (CollectionEntryXmlImpl)other.mListEntries.get(i);
      // Stops if they are not equal or has the same elements.
      if(oldListEntry != null){
        // Null entries at the same index on both sides count as equal.
        if(!oldListEntry.equivalent(newListEntry)){
          result = false;
          break;
        }
      }
      else{
        if(newListEntry != null){
          result = false;
          break;
        }
      }
    }
    
    // Compares the map entries.
    
    // Entries must be of the same size.
    if(mMapEntries.size()!=other.mMapEntries.size()){
      return false;
    }
    
    // Loop through the objects to compare each element.
    for(int i=0;i<mMapEntries.size();i++){
      // The cast requires MapEntryXmlImpl entries.
      MapEntryXmlImpl oldMapEntry = (MapEntryXmlImpl)mMapEntries.get(i);
      MapEntryXmlImpl newMapEntry = (MapEntryXmlImpl)other.mMapEntries.get(i);
      // Stops if they are not equal or has the same elements.
      if(oldMapEntry != null){
        if(!oldMapEntry.equivalent(newMapEntry)){
          result = false;
          break;
        }
      }
      else{
        if(newMapEntry != null){
          result = false;
          break;
        }
      }
    }

    // Return the comparison result.
    return result;
  }

  protected static class Builder extends UIInfoXmlImpl.Builder {

        
    public Builder() {
      super();
    }
    
    /**
     * Gives the same effect as calling {@code mapEntries(e.getMapEntries()).mapKeyClass(e.getMapKeyClass())
     * .mapValueClass(e.getMapValueClass())
     * .listEntries(e.getListEntries()).listValueClass(e.getListValueClass())}.
     * @param entries an entries holder.
     * @return builder.
     */
    public Builder entries(EntriesHolderXmlImpl entries) {
      // A null holder leaves every builder field as it was.
      if (entries != null) {
        mListValueClass = entries.getListValueClass();
        mListEntries = Collections.unmodifiableList(entries.getListEntries());
        mMapValueClass = entries.getMapValueClass();
        mMapKeyClass = entries.getMapKeyClass();
        mMapEntries = Collections.unmodifiableList(entries.getMapEntries());
      }

      return this;
    }

    /** 
     * Sets the entries of a list or array holder.
     * @param entries the entries of the list or array holder.
     * @return the builder.
     */
    public Builder listEntries(List<CollectionEntry> entries) {
      mListEntries = entries;
      return this;
    }

    /**
     * Sets the value class of a list or array holder.
     * @param clazz the value class of the list or array holder.
     * @return builder.
     */
    public Builder listValueClass(String clazz) {
      mListValueClass = clazz;
      return this;
    }

    /** 
     * Sets the entries of a map or array holder.
     * @param entries the entries of the map or array holder.
     * @return the builder.
     */
    public Builder mapEntries(List<MapEntry> entries) {
      mMapEntries = entries;
      return this;
    }

    /**
     * Sets the key class of a map or array holder.
     * @param clazz the key class of the map or array holder.
     * @return builder.
     */
    public Builder mapKeyClass(String clazz) {
      mMapKeyClass = clazz;
      return this;
    }

    /**
     * Sets the value class of a map or array holder.
     * @param clazz the value class of the map or array holder.
     * @return builder.
     */
    public Builder mapValueClass(String clazz) {
      mMapValueClass = clazz;
      return this;
    }

    @Override
    public EntriesHolderXmlImpl build() {
      EntriesHolderXmlImpl built = new EntriesHolderXmlImpl();
      init(built);
      return built;
    }

    protected void init(EntriesHolderXmlImpl built) {
      super.init(built);
      built.mListValueClass = mListValueClass;
      // The entity receives unmodifiable views, not copies. Later changes to the lists given to
      // the builder show through, and a null list makes unmodifiableList throw
      // NullPointerException.
      built.mListEntries = Collections.unmodifiableList(mListEntries);
      built.mMapValueClass = mMapValueClass;
      built.mMapKeyClass = mMapKeyClass;
      built.mMapEntries = Collections.unmodifiableList(mMapEntries);
    }

    private String mListValueClass;
    /**
     * Defaults to an empty list, so build() works when no entries were set.
     */
    private List<CollectionEntry> mListEntries = Collections.emptyList();

    private String mMapValueClass;
    private String mMapKeyClass;
    private List<MapEntry> mMapEntries = Collections.emptyList();
  }

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(EntriesHolderXmlImpl.class);

  /**
   * Set only through Builder.init, so these lists are never null for built instances and cannot be
   * modified through this object.
   */
  private List<CollectionEntry> mListEntries;
  private String mListValueClass;

  private List<MapEntry> mMapEntries;
  private String mMapKeyClass;
  private String mMapValueClass;
}
