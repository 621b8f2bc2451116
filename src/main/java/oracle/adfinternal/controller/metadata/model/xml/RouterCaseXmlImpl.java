/*
 * Turns a router "case" element into a RouterCase holding an expression and the outcome it
 * selects, and can create such an element. The static parse reads both trimmed child texts, and
 * each is required. On a missing value it logs a PARSE_NULL_VALUE warning naming the absent child
 * and returns null. Valid cases get their UI info parsed from the same element and are assembled
 * through the nested Builder. The DOM node is attached only for mutable contexts. The setters pass
 * their child element names to the inherited setNotNullNodeValue helper, and equivalent compares
 * both fields before the superclass state.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.RouterCase;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class RouterCaseXmlImpl extends UIInfoXmlImpl implements RouterCase
{
  protected RouterCaseXmlImpl()
  {
    super();
  }

  public String getExpression()
  {
    return _expression;
  }

  public String getOutcome()
  {
    return _outcome;
  }

  public static RouterCase parse(ParsingContext pc, Node node)
  {
    Node expressionNode = 
      XmlUtil.getChildByName(node, "expression");
    String expression = 
      XmlUtil.getNullifiedAndTrimmedNodeText(expressionNode);
    // Expression is checked before outcome, so an element lacking both logs only the expression
    // warning before returning null.
    if (expression == null)
    {
      LOG.warning("PARSE_NULL_VALUE", 
                  XmlUtil.addLocation(LOG, pc, 
                                      "case", 
                                      "expression"));
      return null;
    }
    Node outcomeNode = XmlUtil.getChildByName(node, "outcome");
    String outcome = XmlUtil.getNullifiedAndTrimmedNodeText(outcomeNode);
    if (outcome == null)
    {
      LOG.warning("PARSE_NULL_VALUE", 
                  XmlUtil.addLocation(LOG, pc, 
                                      "case", 
                                      "outcome"));
      return null;
    }
    // Reached only when both children are present, so UI info is never parsed for a rejected case.
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);
    Builder builder = 
      new Builder().outcome(outcome).expression(expression);
    builder.uiInfo(uiInfo).parsingContext(pc);
    if (pc.isMutable())
      builder.node(node);
    return builder.build();
  }

  /**
   * Creates a "case" element and appends "expression" and then "outcome" children in that order; a
   * null from any step makes the whole method return null, even if some children were already
   * inserted.
   */
  protected static Node createCaseNode(ParsingContext pc, Document document, 
                                              String expression, String outcome)
  {
    Node caseNode = XmlUtil.createNode(document, "case");
    if (caseNode == null)
      return null;
    if (XmlUtil.createAndInsertNode(pc, caseNode, 
                                    "expression", 
                                    expression) == null)
      return null;
    if (XmlUtil.createAndInsertNode(pc, caseNode, 
                                    "outcome", outcome) == null)
      return null;
    return caseNode;
  }

  boolean equivalent(RouterCaseXmlImpl other)
  {
    if (this == other) return true;
    if (other == null) return false;
    // Both own fields must match before the superclass comparison runs.
    return equals(_expression, other._expression) && equals(_outcome, other._outcome) && 
      super.equivalent(other);
  }

  public boolean setExpression(String expression)
  {
    return setNotNullNodeValue("expression", _expression, 
                               expression, LOG, 
                               "DTRT_EXPRESSION_NOT_SPECIFIED");
  }

  public boolean setOutcome(String outcome)
  {
    return setNotNullNodeValue("outcome", _outcome, outcome, 
                               LOG, "DTRT_OUTCOME_NOT_SPECIFIED");
  }

  protected static class Builder extends UIInfoXmlImpl.Builder
  {
    public Builder()
    {
      super();
    }

    public Builder outcome(String outcome)
    {
      _outcome = outcome;
      return this;
    }

    public Builder expression(String expression)
    {
      _expression = expression;
      return this;
    }

    public RouterCaseXmlImpl build()
    {
      RouterCaseXmlImpl built = new RouterCaseXmlImpl();
      init(built);
      return built;
    }

    /**
     * Copies inherited builder state first, then outcome and expression.
     */
    protected void init(RouterCaseXmlImpl built)
    {
      super.init(built);
      built._outcome = _outcome;
      built._expression = _expression;
    }

    private String _outcome;
    private String _expression;
  }

  private String _expression;
  private String _outcome;
  private static final ADFLogger LOG = 
    LogUtils.createADFLogger(RouterCaseXmlImpl.class);
}
