package oracle.adf.controller.config;

/**
 * The controller's configuration settings, each with its property name,
 * its type and its default value.
 */
public enum ControllerProperty
{
  /** Whether users may customize the unbounded task flow. */
  ALLOW_UNBOUNDED_TAKFLOW_CUSTOMIZATIONS("oracle.adf.controller.allowUnboundedTaskFlowCustomizations",
                                         Boolean.class, Boolean.TRUE),
  /** Whether metadata documents are validated against their grammar. */
  ENABLE_GRAMMAR_VALIDATION("oracle.adf.controller.enableGrammarValidation",
                            Boolean.class, Boolean.FALSE);

  private ControllerProperty(String propertyName, Class<?> type, Object defaultValue)
  {
    mPropertyName = propertyName;
    mType = type;
    mDefaultValue = defaultValue;
  }

  /**
   * @return the name under which the setting is configured
   */
  public String getPropertyName()
  {
    return mPropertyName;
  }

  /**
   * @return the type of the setting's value
   */
  Class<?> getType()
  {
    return mType;
  }

  /**
   * @return the value used when the setting is not configured
   */
  Object getDefaultValue()
  {
    return mDefaultValue;
  }

  private final String mPropertyName;
  private final Class<?> mType;
  private final Object mDefaultValue;
}
