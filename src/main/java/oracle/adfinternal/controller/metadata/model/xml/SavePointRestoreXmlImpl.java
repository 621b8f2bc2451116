/*
 * Turns a "save-point-restore" activity element into a SavePointRestore that holds a single
 * required save point id, and can create such an element. parse reads the UI info and the trimmed
 * "save-point-id" text. If the id is missing it logs a warning and returns null. Otherwise the
 * nested Builder sets the id and the activity type. The result is registered as its own metadata
 * object, and it keeps its DOM node only when the parsing context is mutable. setSavePointId
 * passes the element name, current id and new value to the inherited setNotNullNodeValue helper.
 * equivalent compares only the id.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.SavePointRestore;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SavePointRestoreXmlImpl extends ActivityXmlImpl implements SavePointRestore,
                                                               ActivityParsingLogic
{
  protected SavePointRestoreXmlImpl()
  {
    super();
  }

  public String getSavePointId()
  {
    return _savePointId;
  }

  public SavePointRestore parseMetadata(ParsingContext pc, Element element)
  {
    return parse(pc, element);
  }

  public static SavePointRestore parse(ParsingContext pc, Element element)
  {
    // UI info is parsed before the id check, so it is read even when the element is then rejected
    // for a missing id.
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, element);
    Node idNode = XmlUtil.getChildByName(element, "save-point-id");
    String id = XmlUtil.getNullifiedAndTrimmedNodeText(idNode);
    if (id == null)
    {
      LOG.warning("PARSE_NULL_VALUE", 
                  XmlUtil.addLocation(LOG, pc, 
                                      "save-point-restore", 
                                      "save-point-id"));
      return null;
    }
    Builder builder = new Builder().savePointId(id);
    builder.activityType("save-point-restore");
    builder.uiInfo(uiInfo).parsingContext(pc);
    if (pc.isMutable())
      builder.node(element);
    SavePointRestoreXmlImpl savePointRestore = builder.build();
    savePointRestore.setMetadataObject(savePointRestore);
    return savePointRestore;
  }

  /**
   * Returns null if the activity element or its "save-point-id" child could not be created.
   */
  protected static Node createSavePointRestoreNode(ParsingContext pc, Document document, 
                                            String id)
  {
    Node savePointRestoreNode = 
      XmlUtil.createNode(document, "save-point-restore");
    if (savePointRestoreNode == null)
      return null;
    if (XmlUtil.createAndInsertNode(pc, savePointRestoreNode, 
                                    "save-point-id", 
                                    id) == null)
      return null;
    return savePointRestoreNode;
  }

  boolean equivalent(SavePointRestoreXmlImpl other)
  {
    if (this == other) return true;
    if (other == null) return false;
    // Only the id is compared; two restores with the same id but different UI info are equivalent.
    return equals(_savePointId, other._savePointId);
  }

  public boolean setSavePointId(String id)
  {
    return setNotNullNodeValue("save-point-id", _savePointId, id, 
                               LOG, "DTRT_SAVE_POINT_ID_NOT_SPECIFIED");
  }

  protected static class Builder extends ActivityXmlImpl.Builder
  {
    public Builder()
    {
      super();
    }

    public Builder savePointId(String savePointId)
    {
      _savePointId = savePointId;
      return this;
    }

    public SavePointRestoreXmlImpl build()
    {
      SavePointRestoreXmlImpl built = new SavePointRestoreXmlImpl();
      init(built);
      return built;
    }

    /**
     * Inherited builder state is copied first, then the id.
     */
    protected void init(SavePointRestoreXmlImpl built)
    {
      super.init(built);
      built._savePointId = _savePointId;
    }

    private String _savePointId;
  }

  private String _savePointId;
  private static final ADFLogger LOG = 
    LogUtils.createADFLogger(SavePointRestoreXmlImpl.class);
}
