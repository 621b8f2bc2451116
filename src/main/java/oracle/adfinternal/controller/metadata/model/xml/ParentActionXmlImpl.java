/*
 * Turns a parent-action element of task-flow XML into a ParentActionXmlImpl, and edits that
 * element's DOM node when the parsing context allows changes. parse reads the outcome child
 * elements and rejects an element that has neither a parent-outcome nor a root-outcome. When both
 * are present it keeps only the parent-outcome. It then passes the values through the nested
 * Builder, which copies them onto a new instance. The setters write to the DOM node and keep
 * parent-outcome and root-outcome from both being present.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.logging.Level;

import oracle.adf.controller.metadata.model.ParentAction;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParentActionXmlImpl extends ActivityXmlImpl implements ParentAction,
                                                             ActivityParsingLogic
{
  protected ParentActionXmlImpl()
  {
    super();
  }

  public String getParentOutcome()
  {
    return _parentOutcome;
  }

  public String getRootOutcome()
  {
    return _rootOutcome;
  }

  public String getOutcome()
  {
    return _outcome;
  }

  public ParentAction parseMetadata(ParsingContext pc, Element element)
  {
    return parse(pc, element);
  }

  public static ParentAction parse(ParsingContext pc, Element element)
  {
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, element);
    NodeList kids = element.getChildNodes();
    int count = kids.getLength();
    String parentOutcome = null;
    String rootOutcome = null;
    String outcome = null;
    for (int i = 0; i < count; i++)
    {
      Node node = kids.item(i);
      // Only element children count, so text and comment nodes between elements are skipped. A
      // repeated element keeps the text of its last occurrence.
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        String name = node.getNodeName();
        if (name.equals("parent-outcome"))
          parentOutcome = XmlUtil.getNullifiedAndTrimmedNodeText(node);
        if (name.equals("root-outcome"))
          rootOutcome = XmlUtil.getNullifiedAndTrimmedNodeText(node);
        else if (name.equals("outcome"))
          outcome = XmlUtil.getNullifiedAndTrimmedNodeText(node);
      }
    }
    //check if both parent-outcome and root-outcome is null. If yes, then throw the PARENT_OUTCOME_NULL exception
    if (parentOutcome == null && rootOutcome == null)
      throw XmlUtil.createAndLogParsingException(pc, 
                                                 ExceptionKey.PARENT_OUTCOME_NULL, 
                                                 null);
    // if both parent-outcome and root-outcome are present, only the parent-outcome is kept
    if (parentOutcome != null && rootOutcome != null)
      rootOutcome = null;
    
    // For example, parent-outcome "done" together with root-outcome "exit" reaches the builder as
    // parentOutcome "done" with rootOutcome null.
    Builder builder = 
      new Builder().parentOutcome(parentOutcome).rootOutcome(rootOutcome).outcome(outcome);
    builder.activityType("parent-action");
    builder.uiInfo(uiInfo).parsingContext(pc);
    // The DOM element is kept only for a mutable context.
    if (pc.isMutable())
      builder.node(element);
    ParentActionXmlImpl parentAction = builder.build();
    parentAction.setMetadataObject(parentAction);
    return parentAction;
  }

  /**
   * Builds a bare parent-action element holding just an outcome child. It returns null if either
   * creation step fails, so callers must check for null. A parent-outcome or root-outcome must
   * still be added before parse would accept the element.
   */
  protected static Node createParentActionNode(ParsingContext pc, Document document, 
                                        String outcome)
  {
    Node parentActionNode = 
      XmlUtil.createNode(document, "parent-action");
    if (parentActionNode == null)
      return null;
    if (XmlUtil.createAndInsertNode(pc, parentActionNode, 
                                    "outcome", outcome) == null)
      return null;
    return parentActionNode;
  }

  public boolean setOutcome(String outcome)
  {
    return setNodeValue("outcome", outcome);
  }
  public boolean setParentOutcome(String outcome)
  {
    return setOutcome(outcome, "parent-outcome","root-outcome");
  }
  public boolean setRootOutcome(String outcome)
  {
    return setOutcome(outcome, "root-outcome","parent-outcome");
  }
  /**
   * Shared by both public setters. It refuses to act when modification is not allowed. A null
   * outcome is logged as SEVERE and rejected. The opposing element is removed first, and the call
   * stops if that removal fails. For example, setRootOutcome("x") deletes any parent-outcome and
   * then writes root-outcome "x".
   */
  private boolean setOutcome(String outcome, String nodeNameToAdd, String nodeNameToRemove)
  {
    if (!checkModificationAllowed())
      return false;
    ParsingContext pc = getParsingContext();
    if (outcome == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_OUTCOME_NOT_SPECIFIED");
      return false;
    }
    //if the corresponding node exists, remove it
    if(!XmlUtil.removeNodeIfExists(getNode(),nodeNameToRemove))
    {
      return false;
    }
    return setNodeValue(nodeNameToAdd, outcome);
  }

  /**
   * Fluent setters return the same builder, so calls can be chained before build.
   */
  protected static class Builder extends ActivityXmlImpl.Builder
  {
    public Builder()
    {
      super();
    }

    public Builder parentOutcome(String parentOutcome)
    {
      _parentOutcome = parentOutcome;
      return this;
    }
    public Builder rootOutcome(String rootOutcome)
    {
      _rootOutcome = rootOutcome;
      return this;
    }
    public Builder outcome(String outcome)
    {
      _outcome = outcome;
      return this;
    }

    public ParentActionXmlImpl build()
    {
      ParentActionXmlImpl built = new ParentActionXmlImpl();
      init(built);
      return built;
    }

    /**
     * The superclass init runs first so the base activity state is set before the three outcome
     * fields are copied.
     */
    protected void init(ParentActionXmlImpl built)
    {
      super.init(built);
      built._parentOutcome = _parentOutcome;
      built._rootOutcome = _rootOutcome;
      built._outcome = _outcome;
    }

    private String _parentOutcome;
    private String _rootOutcome;
    private String _outcome;
  }

  /**
   * These fields are filled from parse. After parse, at most one of _parentOutcome and
   * _rootOutcome is non-null.
   */
  private String _parentOutcome;
  private String _rootOutcome;
  private String _outcome;
  /**
   * Used to report a missing outcome passed to the private setOutcome.
   */
  private static final ADFLogger LOG = 
    LogUtils.createADFLogger(ParentActionXmlImpl.class);
}
