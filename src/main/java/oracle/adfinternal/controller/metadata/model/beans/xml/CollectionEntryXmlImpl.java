package oracle.adfinternal.controller.metadata.model.beans.xml;

import java.util.logging.Level;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.beans.CollectionEntry;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.metadata.model.xml.UIInfoXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An entry in the list-entries, or array-entries elements.
 *
 * Contains either a value element or a null-value element.
 */
public class CollectionEntryXmlImpl extends UIInfoXmlImpl 
  implements CollectionEntry{

  /** Returns the value
   * @return the value
   */ 
  public String getValue() {
    return mValue;
  }

  /**
   * Returns the flag to tell if the entry holds a null value value.
   * If true, then this entry holds a null value value element. If false, then 
   * a real value is being held in this entry.
   * @return the null value flag.
   */
  public boolean isNullValue() {
    return mIsNullValue;
  }

  protected CollectionEntryXmlImpl() {
    super();
  }

  /**
   * Parses a node to form a collection entry object.
   *
   * @param pc the parsing context to be associated to the CollectionEntry
   * object.
   * @param node the node to parse.
   * @return The newly created CollectionEntry
   */
  public static CollectionEntryXmlImpl parse(ParsingContext pc, Node node){
    
    // A null node yields null, and so does any element not named exactly null-value or value.
    if (node == null){
      return null;
    }
    
    if((node.getNodeName()).equals("null-value")){
      CollectionEntryXmlImpl.Builder builder = new CollectionEntryXmlImpl.Builder().isNullValue(true);
      
      builder.parsingContext(pc);
      
      // The DOM node is kept only when the parsing context is mutable. The editing methods below
      // work on getNode().
      if (pc.isMutable())
        builder.node(node);
                  
      return builder.build();
    }
    else if((node.getNodeName()).equals("value")){
      
      // The flag stays false here even when the nullified text comes back null. Only a null-value
      // element sets isNullValue.
      String value = XmlUtil.getNullifiedAndTrimmedNodeText(node);
      CollectionEntryXmlImpl.Builder builder = new CollectionEntryXmlImpl.Builder().value(value);
            
      builder.parsingContext(pc);
      
      if (pc.isMutable())
        builder.node(node);
                  
      return builder.build();
    }
    else{
      return null;
    }
  }
  
  /**
   * Creates a value or null value node based on the given value of the collection entry.
   * 
   * @param pc the parsing context to be associated with the node.
   * @param doc the document in which this node will appear.
   * @param value a String object that represents a value of the collection entry.
   * {@code null} means a null value node will be created.
   * 
   * @return the collection node. Returns null if the operation fails.
   */
  public static Node createCollectionEntryNode(ParsingContext pc,
                                               Document doc,
                                               String value){
    // Only a null value produces a null-value element. An empty string still produces a value
    // element, with empty text.
    if (value == null){
      return XmlUtil.createNode(doc, "null-value");
    }
    else{
      Node collectionNode = XmlUtil.createNode(doc, "value");
      // A null node from createNode means creation failed, so no text is set.
      if(collectionNode == null){
        return null;
      }
      collectionNode.setTextContent(value);
      return collectionNode;
    }
  }

  /**
   * Sets the value element of the entry.
   * If a null value element exists, it is removed. If the value does not exist, 
   * it is added to the entry.
   * @param value the new value.
   * @return true if a value exists (and successfully set as described above) false otherwise.
   */
  public boolean setValue(String value) {
    if(!checkModificationAllowed()){
      return false;
    }
    
    ParsingContext pc = getParsingContext();
    
    // The value is trimmed before use. A null or blank value is logged and rejected, so setValue
    // cannot clear an entry; setNullValue does that.
    String trimmed = XmlUtil.nullifyAndTrim(value);
    
    if (trimmed == null)
    { 
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_VALUE_NOT_SPECIFIED");
      return false;
    }
    
    // Remove the NullValue node if it exists.
    Node collectionNode = getNode();
    // The null-value element is removed first. If that removal fails, no value element is written.
    if(!XmlUtil.removeNodeIfExists(collectionNode, "null-value")){
      return false;
    }
    
    // Set the value node with the given value. Create the node if it doesn't exist.
    return XmlUtil.setAddOrRemoveNode(pc, getNode(), "value", trimmed);
  }

  /**
   * Sets whether the entry holds a value element, and the first argument is true,
   * then if the null value element does not exist, the null value element is added and the value
   * element is removed (does not throw any exceptions if it doesn't exist).
   * This allows the usage of a single entry value element or null value element for the 
   * text, but use the <code>setValue</code> to add a "value" element.
   * @param nullValue boolean to indicate whether this entry should hold the null value value.
   * @return true if a null value exists as described above, false otherwise.
   */
  public boolean setNullValue(boolean nullValue) {
    if(!checkModificationAllowed()){
      return false;
    }
    
    // Passing false is always a no-op returning false. Only setValue turns an entry back into a
    // value.
    if(!nullValue){
      return false;
    }
    
    ParsingContext pc = getParsingContext();
    
    // Remove the Value node if it exists.
    Node collectionNode = getNode();
    // An existing value element is removed before null-value is inserted. A failed removal stops
    // before the insert.
    Node valueNode = XmlUtil.getChildByName(collectionNode, "value");
    if(valueNode != null){
      if(!XmlUtil.removeNode(collectionNode, valueNode)){
        return false;
      }
    }
    
    // Create the null value node. Should not exist.
    if(XmlUtil.createAndInsertNode(pc, collectionNode, "null-value") != null){
      return true;
    }
    else{
      return false;
    }
  }


  /**
   * Returns true if the given object is the same as this.
   * @param other the given object.
   * @return true if the given object is the same as this.
   */
  boolean equivalent(CollectionEntryXmlImpl other) {
    if(this == other){
      return true;
    }
    
    // Value, null flag and inherited state must all match. The true argument is passed through to
    // the inherited comparison.
    return equals(mValue, other.mValue) &&
           equals(mIsNullValue, other.mIsNullValue) && 
           super.equivalent(other, true);
  }

  public static class Builder extends UIInfoXmlImpl.Builder{

    public Builder(){
      super();
    }

    /**
     * Sets the null value flag.
     * @param isNullValue null value flag.
     * @return the builder.
     */
    public Builder isNullValue(boolean isNullValue) {
      mIsNullValue = isNullValue;
      return this;
    }

    /**
     * Sets the value.
     * @param value the value.
     * @return the builder.
     */
    public Builder value(String value) {
      mValue = value;
      return this;
    }

    @Override
    public CollectionEntryXmlImpl build() {
      CollectionEntryXmlImpl built = new CollectionEntryXmlImpl();
      init(built);
      return built;
    }

    /**
     * Copies the builder state onto the new entity after the inherited fields are set. Each
     * build() call returns a new instance.
     */
    protected void init(CollectionEntryXmlImpl built) {
      super.init(built);
      built.mIsNullValue = mIsNullValue;
      built.mValue = mValue;
    }
    
    private boolean mIsNullValue;
    private String mValue;
  }

    
  private boolean mIsNullValue;
  private String mValue;
    
  private static final ADFLogger LOG =
      LogUtils.createADFLogger(CollectionEntryXmlImpl.class);

}
