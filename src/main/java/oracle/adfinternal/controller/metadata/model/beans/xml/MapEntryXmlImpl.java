package oracle.adfinternal.controller.metadata.model.beans.xml;

import java.util.logging.Level;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.beans.MapEntry;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XML implementation for MapEntry
 */
public final class MapEntryXmlImpl extends CollectionEntryXmlImpl implements MapEntry
{
  /**
   * getKey from MapEntry
   * 
   */
  public String getKey()
  {
    return mKey;
  }

  // private fields
  private String mKey;

  /**
   * Instances come only from parse or the Builder, so the key is always set through one of those
   * paths.
   */
  private MapEntryXmlImpl()
  {
    
  }

  /**
   * Parses the MapEntry element.
   * 
   * @param pc parsing context
   * @param node to parsed
   * @return MapEntry object
   */
  public static MapEntryXmlImpl parse(ParsingContext pc, Node node)
  {
    if (node == null)
      return null;

    MapEntryXmlImpl.Builder builder;

    // key
    String key = XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "key"));
    // A missing or blank key rejects the whole entry: a warning is logged and null is returned, so
    // callers must handle a null result.
    if (key == null)
    {
      LOG.warning("PARSE_NULL_VALUE", 
                  XmlUtil.addLocation(LOG, pc, "map-entry", 
                                      "key"));
      return null;
    }

    // value
    boolean isNullValue = false;
    
    String value = null;
    // An explicit null-value child takes precedence and the value child is then not read. The
    // value stays null either way, so isNullValue is what tells an explicit null from a missing
    // value.
    Node nullValueNode = XmlUtil.getChildByName(node, "null-value");
    if (nullValueNode != null)
    {
      isNullValue = true;
    }
    else
      value = XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "value"));

    // create the builder
    builder = new MapEntryXmlImpl.Builder().key(key);

    // initialize value
    builder.value(value).isNullValue(isNullValue);
    
    // set the parsing context
    builder.parsingContext(pc);

    // set the node
    if (pc.isMutable())
    {
      // enable node so that set methods are enabled
      builder.node(node);
    }

    return builder.build();
  }

  /**
   * setKey sets the key in the MapEntryXmlImpl object and persist the key
   * value in the underlying DOM
   * 
   * @param key to be set
   * @return true if the key is modified successfully, else false
   */
  public boolean setKey(String key)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }

    ParsingContext pc = getParsingContext();
    String trimmed = XmlUtil.nullifyAndTrim(key);
    // A blank or whitespace-only key is refused with a severe log, leaving both the DOM and mKey
    // unchanged.
    if (trimmed == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_MAP_KEY_NOT_SPECIFIED");
      return false;
    }
    
    // The DOM is written first and mKey changes only if that write succeeds, which keeps the
    // object and its node in step.
    if (!XmlUtil.setAddOrRemoveNode(pc, getNode(), "key", trimmed))
      return false;
    mKey = trimmed;
    return true;
  }

  /**
   * createMapEntryNode creates a new Map entry node and persists it in DOM.
   * 
   * @param pc parsing context
   * @param document the document in which the node is created
   * @param key to be set in the map entry
   * @return map entry
   */
  public static Node createMapEntryNode(ParsingContext pc, Document document, String key)
  {
    Node mapEntryNode = XmlUtil.createNode(document, "map-entry");
    if (mapEntryNode == null)
      return null;

    // Returns null rather than a map-entry node without a key.
    Node node = XmlUtil.createAndInsertNode(pc, mapEntryNode, "key", key);
    if (node == null)
      return null;
    return mapEntryNode;
  }

  /**
   * equivalent
   * 
   * @param other 
   * @return boolean true if equivalent
   */
  boolean equivalent(MapEntryXmlImpl other) {
    
    if (this == other)
      return true;
    
    // other must be non-null; the keys are compared before the inherited state.
    return equals(mKey, other.mKey) &&
           super.equivalent(other);
  }
  
  public static class Builder extends CollectionEntryXmlImpl.Builder
  {
    private String mKey;

    public MapEntryXmlImpl.Builder key(String key)
    {
      mKey = key;
      return this;
    }

    public MapEntryXmlImpl build()
    {
      MapEntryXmlImpl built = new MapEntryXmlImpl();
      init(built);
      return built;
    }

    protected void init(MapEntryXmlImpl built)
    {
      super.init(built);
      built.mKey = mKey;
    }
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(MapEntryXmlImpl.class);
}
