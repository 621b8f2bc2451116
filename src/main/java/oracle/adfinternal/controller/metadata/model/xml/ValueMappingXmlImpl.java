package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.ValueMapping;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Node;

/**
 * Defines a value mapping.
 * A value mapping defines a named value together with an EL expression
 * used to resolve the value.
 *
 */
public class ValueMappingXmlImpl
  extends UIInfoXmlImpl
  implements ValueMapping
{
  protected ValueMappingXmlImpl()
  {
    super();
  }

  @Override
  public String getValueName()
  {
    return mName;
  }

  @Override
  public String getValueExpression()
  {
    return mValue;
  }

  @Override
  public boolean passByValue()
  {
    return mPassByValue;
  }

  public static ValueMapping parse( ParsingContext pc, Node node )
  {
      String name;
      String value;
      boolean passByValue;

      // Required values that are missing are logged and the mapping is skipped.

      name = XmlUtil.getNullifiedAndTrimmedNodeText(
                       XmlUtil.getChildByName(node, "name"));
      if (name == null)
      {
        LOG.warning("PARSE_NULL_VALUE",
                    XmlUtil.addLocation(LOG,
                                        pc, node.getNodeName(),
                                        "name"));
        return null;
      }

      value = XmlUtil.getNullifiedAndTrimmedNodeText(
                      XmlUtil.getChildByName(node, "value"));
      if (value == null)
      {
        LOG.warning("PARSE_NULL_VALUE",
                    XmlUtil.addLocation(LOG,
                                        pc, node.getNodeName(),
                                        "value"));
        return null;
      }

      Node passByValueNode =
        XmlUtil.getChildByName(node, "pass-by-value");
      passByValue = (passByValueNode != null);
      ValueMappingXmlImpl.Builder builder =
        new ValueMappingXmlImpl.Builder()
        .valueExpression(value)
        .valueName(name)
        .passByValue(passByValue);
      builder.parsingContext(pc);
      if (pc.isMutable())
      {
        builder.node(node);
      }
      return builder.build();
  }

  boolean equivalent(ValueMappingXmlImpl other)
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
            equals(mValue , other.mValue) &&
            equals(Boolean.valueOf(mPassByValue),
                   Boolean.valueOf(other.mPassByValue)) &&
            super.equivalent(other);
  }

  /**
   * Sets the value name of this value mapping.
   *
   * @param name The new name of this value mapping.
   */
  public boolean setName( String name )
  {
      return setNotNullNodeValue("name",
                                 mName, name, LOG,
                                 "DTRT_NAME_VALUE_NOT_SPECIFIED");
  }

  /**
   * Sets the value expression for this mapping.
   *
   * @param expression The new value expression to be computed.
   */
  public boolean setExpression( String expression )
  {
      return setNotNullNodeValue("value",
                                mValue, expression, LOG,
                                "DTRT_NAME_VALUE_NOT_SPECIFIED");
  }

  /**
   * Set the 'passByValue' flag for this metadata object.
   *
   * @param passByValue set to true to set pass-by-value.
   */
  public boolean setPassByValue( boolean passByValue )
  {
    return
        addOrRemoveOptionalEmptyNode("pass-by-value",
                              mPassByValue, passByValue, LOG,
                              "DTRT_PASS_BY_VALUE_ALREADY_DEFINED");
  }

  private String mName;
  private String mValue;
  private boolean mPassByValue;

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(ValueMappingXmlImpl.class);

  protected static class Builder extends UIInfoXmlImpl.Builder
  {
    private String mValueName;
    private String mValueBinding;
    private boolean mPassByValue;

    public Builder()
    {
      super();
    }

    /**
     * Sets the value name.
     * @param valueName
     * @return builder
     */
    public ValueMappingXmlImpl.Builder valueName(String valueName)
    {
      mValueName = valueName;
      return this;
    }

    /**
     * Sets the expression representing the value.
     * @param valueBinding
     * @return builder
     */
    public ValueMappingXmlImpl.Builder valueExpression(String valueBinding)
    {
      mValueBinding = valueBinding;
      return this;
    }

    /**
     * Sets the passByValue flag.
     * @param passByValue
     * @return builder
     */
    public ValueMappingXmlImpl.Builder passByValue(boolean passByValue)
    {
      mPassByValue = passByValue;
      return this;
    }

  @Override
    public ValueMappingXmlImpl build()
    {
      ValueMappingXmlImpl built = new ValueMappingXmlImpl();
      init(built);
      return built;
    }

    protected void init(ValueMappingXmlImpl built)
    {
      super.init(built);
      built.mName = mValueName;
      built.mValue = mValueBinding;
      built.mPassByValue = mPassByValue;
    }
  }
}
