/*
 * Turns a parameter element into a Parameter by reading the trimmed text of its "class" and
 * "value" children, and can create a new parameter element for insertion into a document. The
 * static parse validates the children, parses the shared UI info from the same element and hands
 * everything to the nested Builder, which copies superclass state and then the type and value into
 * a fresh instance. Each of the two setters passes its child element name, its current field and
 * the new value to the inherited setNotNullNodeValue helper, along with a message key. equivalent
 * compares two parsed parameters field by field.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.Parameter;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ParameterXmlImpl extends UIInfoXmlImpl implements Parameter
{
  public String getType()
  {
    return _type;
  }

  public String getValueExpression()
  {
    return _value;
  }

  protected ParameterXmlImpl()
  {
    super();
  }

  /**
   * Parses a parameter node.
   * @param pc
   * @param node
   * @param checkForClass
   * @param checkForValue
   * @return Parameter, or null if a required class or value is missing
   */
  public static Parameter parse(ParsingContext pc, Node node, boolean checkForClass, boolean checkForValue)
  {
    Node classNode = XmlUtil.getChildByName(node, "class");
    String type = XmlUtil.getNullifiedAndTrimmedNodeText(classNode);
    // When checkForClass is false, a missing or blank class is accepted and the parameter is built
    // with a null type; the value check below follows the same rule with checkForValue.
    if (checkForClass && type == null)
    {
      LOG.warning("PARSE_NULL_VALUE", 
                  XmlUtil.addLocation(LOG, pc, "parameter", "class"));
      return null;
    }
    Node valueExpressionNode = XmlUtil.getChildByName(node, "value");
    String value = XmlUtil.getNullifiedAndTrimmedNodeText(valueExpressionNode);
    if (checkForValue && value == null)
    {
      LOG.warning("PARSE_NULL_VALUE", 
                  XmlUtil.addLocation(LOG, pc, "parameter", "value"));
      return null;
    }
    // UI info is parsed only after both required checks pass, so a rejected parameter skips this
    // work.
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);
    Builder builder = 
      new Builder().type(type).value(value);
    builder.uiInfo(uiInfo).parsingContext(pc);
    // The source DOM node is given to the builder only when the parsing context is mutable.
    if (pc.isMutable())
      builder.node(node);
    return builder.build();
  }

  /**
   * Builds a "parameter" element with a single "value" child and no "class" child; returns null if
   * the element or its child could not be created.
   */
  protected static Node createParameterNode(ParsingContext pc, Document document, String valueExpression)
  {
    Node parameterNode = 
      XmlUtil.createNode(document, "parameter");
    if (parameterNode == null)
      return null;
    if (XmlUtil.createAndInsertNode(pc, parameterNode, 
                                    "value", 
                                    valueExpression) == null)
      return null;
    return parameterNode;
  }

  public boolean setValueExpression(String valueExpression)
  {
    return setNotNullNodeValue("value", _value, 
                               valueExpression, LOG, 
                               "DTRT_NAME_VALUE_NOT_SPECIFIED");
  }

  public boolean setType(String type)
  {
    return setNotNullNodeValue("class", _type, type, LOG, 
                               "DTRT_NULL_PARAMETER_TYPE");
  }

  boolean equivalent(ParameterXmlImpl other)
  {
    if (this == other) return true;
    if (other == null) return false;
    // Compares value, then type, through the two-argument equals helper, and only then delegates
    // to the superclass; the first mismatch short-circuits the rest.
    return equals(_value, other._value) && equals(_type, other._type) && 
      super.equivalent(other);
  }

  protected static class Builder extends UIInfoXmlImpl.Builder
  {
    public Builder()
    {
      super();
    }

    public Builder type(String type)
    {
      _type = type;
      return this;
    }

    public Builder value(String value)
    {
      _value = value;
      return this;
    }

    public ParameterXmlImpl build()
    {
      ParameterXmlImpl built = new ParameterXmlImpl();
      init(built);
      return built;
    }

    /**
     * Superclass state is copied first, then the type and value, so the new instance holds the
     * builder's full configuration.
     */
    protected void init(ParameterXmlImpl built)
    {
      super.init(built);
      built._type = _type;
      built._value = _value;
    }

    private String _type;
    private String _value;
  }

  private String _type;
  private String _value;
  private static final ADFLogger LOG = 
    LogUtils.createADFLogger(ParameterXmlImpl.class);
}
