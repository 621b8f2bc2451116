/*
 * Turns a "router" activity element into a Router holding an ordered list of cases and a required
 * default outcome, and supports editing the backing DOM. parse reads UI info, parses every "case"
 * child through RouterCaseXmlImpl, reads "default-outcome" and assembles the result with the
 * nested Builder, tagging it with the activity type "router". addCase and removeCase work on DOM
 * nodes only, after a modification check; the in-memory case list is fixed at build time.
 * equivalent compares the default outcome and then the cases position by position.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.Router;
import oracle.adf.controller.metadata.model.RouterCase;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RouterXmlImpl extends ActivityXmlImpl implements Router, 
                                                       ActivityParsingLogic
{
  protected RouterXmlImpl()
  {
    super();
  }

  public List<RouterCase> getCases()
  {
    return _cases;
  }

  public String getDefaultOutcome()
  {
    return _outcome;
  }

  public Router parseMetadata(ParsingContext pc, Element element)
  {
    return parse(pc, element);
  }

  public static Router parse(ParsingContext pc, Element element)
  {
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, element);
    List<Node> caseNodes = 
      XmlUtil.getChildrenByName(element, "case");
    List<RouterCase> cases = parseCases(pc, caseNodes);
    // A null here means case elements existed but none parsed; an element with no cases at all
    // yields an empty list and continues.
    if (cases == null)
    {
      LOG.warning("INCOMPLETE_CASE", XmlUtil.addLocation(LOG, pc));
      return null;
    }
    Node outcomeNode = 
      XmlUtil.getChildByName(element, "default-outcome");
    String outcome = XmlUtil.getNullifiedAndTrimmedNodeText(outcomeNode);
    if (outcome == null)
    {
      LOG.warning("PARSE_NULL_VALUE", 
                  XmlUtil.addLocation(LOG, pc, "router", 
                                      "outcome"));
      return null;
    }
    // The router is registered as its own metadata object right after building, before it is
    // returned.
    Builder builder = new Builder().cases(cases).outcome(outcome);
    builder.activityType("router");
    builder.uiInfo(uiInfo).parsingContext(pc);
    if (pc.isMutable())
      builder.node(element);
    RouterXmlImpl router = builder.build();
    router.setMetadataObject(router);
    return router;
  }

  /**
   * Incomplete cases are dropped individually. For example, three case nodes with one missing its
   * outcome give a two-element list, and three incomplete ones give null.
   */
  private static List<RouterCase> parseCases(ParsingContext pc, List<Node> caseNodes)
  {
    if (caseNodes.isEmpty())
    {
      return Collections.emptyList();
    }
    ArrayList<RouterCase> cases = new ArrayList<RouterCase>(caseNodes.size());
    for (Node caseNode : caseNodes)
    {
      RouterCase rc = RouterCaseXmlImpl.parse(pc, caseNode);
      if (rc != null)
      {
        cases.add(rc);
      }
    }
    // Trims the capacity to the number of cases actually kept, since it was sized for all nodes,
    // including any rejected ones.
    cases.trimToSize();
    if (cases.size() == 0)
    {
      // case nodes were present but none of them was complete
      LOG.warning("INCOMPLETE_CASE", XmlUtil.addLocation(LOG, pc));
      return null;
    }
    return cases;
  }

  protected static Node createRouterNode(ParsingContext pc, Document document, String outcome)
  {
    Node routerNode = XmlUtil.createNode(document, "router");
    if (routerNode == null)
      return null;
    if (XmlUtil.createAndInsertNode(pc, routerNode, 
                                    "default-outcome", 
                                    outcome) == null)
      return null;
    return routerNode;
  }

  boolean equivalent(RouterXmlImpl other)
  {
    if (this == other) return true;
    if (other == null) return false;
    boolean result = equals(_outcome, other._outcome);
    if (!result)
      return false;
    if (_cases.size() != other._cases.size())
      return false;
    // Cases are compared in order, so the same cases in a different order are not equivalent, and
    // every entry must be a RouterCaseXmlImpl for the cast to succeed. Two null entries at the
    // same index count as a match.
    for (int i = 0; i < _cases.size(); i++)
    {
      RouterCaseXmlImpl routerCase = (RouterCaseXmlImpl)_cases.get(i);
      RouterCaseXmlImpl otherCase = (RouterCaseXmlImpl)other._cases.get(i);
      if (routerCase != null)
      {
        result = routerCase.equivalent(otherCase);
        if (!result)
          return result;
      }
      else if (otherCase != null)
        return false;
    }
    // With no cases, this still holds the true from the outcome comparison above.
    return result;
  }

  public boolean addCase(RouterCase routerCase)
  {
    if (!checkModificationAllowed())
      return false;
    ParsingContext pc = getParsingContext();
    if (routerCase == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_ROUTER_CASE_NOT_SPECIFIED");
      return false;
    }
    // Inserts the case's DOM node under this router's node; _cases is not changed.
    return XmlUtil.insertNode(pc, getNode(), routerCase.getNode());
  }

  public boolean removeCase(RouterCase routerCase)
  {
    if (!checkModificationAllowed())
      return false;
    ParsingContext pc = getParsingContext();
    if (routerCase == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_ROUTER_CASE_NOT_SPECIFIED");
      return false;
    }
    // Removes the case's DOM node from this router's node; _cases is not changed.
    return XmlUtil.removeNode(getNode(), routerCase.getNode());
  }

  public boolean setDefaultOutcome(String outcome)
  {
    return setNotNullNodeValue("default-outcome", _outcome, 
                               outcome, LOG, "DTRT_OUTCOME_NOT_SPECIFIED");
  }

  protected static class Builder extends ActivityXmlImpl.Builder
  {
    public Builder()
    {
      super();
    }

    public Builder cases(List<RouterCase> cases)
    {
      _cases = cases;
      return this;
    }

    public Builder outcome(String outcome)
    {
      _outcome = outcome;
      return this;
    }

    public RouterXmlImpl build()
    {
      RouterXmlImpl built = new RouterXmlImpl();
      init(built);
      return built;
    }

    protected void init(RouterXmlImpl built)
    {
      super.init(built);
      // Wraps the list in a read-only view, so getCases callers cannot add or remove entries; the
      // field's empty-list default means a router built without cases() still gets a non-null
      // list.
      built._cases = Collections.unmodifiableList(_cases);
      built._outcome = _outcome;
    }

    private List<RouterCase> _cases = Collections.emptyList();
    private String _outcome;
  }

  private List<RouterCase> _cases;
  private String _outcome;
  private static final ADFLogger LOG = 
    LogUtils.createADFLogger(RouterXmlImpl.class);
}
