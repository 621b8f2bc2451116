/*
 * Turns a url-parameter XML element into a parameter object that carries a name and a value
 * expression, and can write name or value changes back to the XML. The static parse method reads
 * UI info and a converter from the same node, then requires name and value child text. It passes
 * all of these to a Builder, whose build creates the instance and whose init copies each field.
 * createUrlParameterNode builds a new element with name and value children.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.Converter;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Implementation of a url parameter
 *
 */
public class UrlParameterXmlImpl
  extends ConverterXmlImpl
  implements UrlParameter
{
  /**
   * Shared logger for the warnings from parse and the messages from the setters.
   */
  private static final ADFLogger LOG =
    LogUtils.createADFLogger(UrlParameterXmlImpl.class);

  protected UrlParameterXmlImpl()
  {
    super();
  }

  @Override
  public String getName()
  {
    return mName;
  }

  @Override
  public String getValueExpression()
  {
    return mValue;
  }

  public static UrlParameter parse( ParsingContext pc, Node node )
  {
      UIInfo uiInfo = null;
      Converter converter = null;
      // UI info and the converter are parsed before name and value are checked, so both are built
      // even when the parameter is later rejected.
      uiInfo = UIInfoXmlImpl.parse(pc, node);
      converter = ConverterXmlImpl.parse(pc, node);
      String name = null;
      String value = null;
      // Required values that are missing are logged and the parameter is skipped.

      Node nameNode = XmlUtil.getChildByName(node,
                                       "name");
      // A null result from the helper makes parse log a warning naming the url-parameter element
      // and the missing field, then return null; callers must handle a null parameter.
      name = XmlUtil.getNullifiedAndTrimmedNodeText(nameNode);
      if (name == null)
      {
        LOG.warning("PARSE_NULL_VALUE",
                    XmlUtil.addLocation(LOG,
                                        pc, "url-parameter",
                                        "name"));
        return null;
      }

      Node valueNode = XmlUtil.getChildByName(node,
                                         "value");
      value = XmlUtil.getNullifiedAndTrimmedNodeText(valueNode);
      if (value == null)
      {
        LOG.warning("PARSE_NULL_VALUE",
                    XmlUtil.addLocation(LOG,
                                        pc, "url-parameter",
                                        "value"));
        return null;
      }

      UrlParameterXmlImpl.Builder builder =
        new Builder()
        .name(name).value(value);
      builder.converter(converter).uiInfo(uiInfo).parsingContext(pc);
      // The source node is attached only for a mutable parsing context; otherwise the built object
      // holds no node.
      if (pc.isMutable())
      {
        builder.node(node);
      }
      return builder.build();
  }

  /**
   * Creates a skeleton URL parameter node.
   * @param pc              the parsing context
   * @param document        the owner document
   * @param name            the url parameter name
   * @param valueExpression the url parameter value expresion
   * @return the url parameter node
   */
  protected static Node createUrlParameterNode(ParsingContext pc,
                                               Document document,
                                               String name,
                                               String valueExpression)
  {
    // Each step returns null on failure, so a partly filled element is dropped and never returned.
    Node paramNode =
      XmlUtil.createNode(document, "url-parameter");
    if (paramNode == null)
    {
      return null;
    }
    if (XmlUtil.createAndInsertNode(pc,
                                paramNode,
                                "name",
                                name) == null)
    {
      return null;
    }
    if (XmlUtil.createAndInsertNode(pc,
                                paramNode,
                                "value",
                                valueExpression) == null)
    {
      return null;
    }
    return paramNode;
  }

  /**
   * Set the parameter name
   * @param name The name, may not be null.
   */
  public boolean setName( String name )
  {
      // Delegates to the inherited helper with the name child tag, the current mName and the new
      // name. It uses the same message key as setValueExpression.
      return setNotNullNodeValue("name",
                                 mName, name, LOG,
                                "DTRT_NAME_VALUE_NOT_SPECIFIED");
  }

  /**
   * Set the parameter value expression
   * @param valueExpression The value expression.
   */
  public boolean setValueExpression( String valueExpression )
  {
      return setNotNullNodeValue("value",
                                mValue,valueExpression, LOG,
                                "DTRT_NAME_VALUE_NOT_SPECIFIED");
  }

  /**
   * Returns true at once for the same instance and false for null. Otherwise it compares name,
   * then value, then the inherited state through super.equivalent.
   */
  boolean equivalent(UrlParameterXmlImpl other)
  {
      if( this == other )
      {
        return true;
      }
      if( other == null )
      {
        return false;
      }

      return  equals(mName , other.mName) &&
              equals(mValue, other.mValue) &&
              super.equivalent(other);
  }

  private String mName;
  private String mValue;

  // Builder uses private (or protected) constructor on implementation
  // class.
  protected static class Builder extends ConverterXmlImpl.Builder
  {
    private String mName;
    private String mValue;

    public Builder()
    {
      super();
    }

    public UrlParameterXmlImpl.Builder name(String name)
    {
      mName = name;
      return this;
    }

    public UrlParameterXmlImpl.Builder value(String valueExpression)
    {
      mValue = valueExpression;
      return this;
    }

  @Override
    public UrlParameterXmlImpl build()
    {
      UrlParameterXmlImpl built = new UrlParameterXmlImpl();
      init(built);
      return built;
    }

    /**
     * super.init runs first so the inherited converter, UI info and context are set before this
     * class's fields. A Builder subclass can override init to copy more fields.
     */
    protected void init(UrlParameterXmlImpl built)
    {
      super.init(built);
      built.mName = mName;
      built.mValue = mValue;
    }

  }
}
