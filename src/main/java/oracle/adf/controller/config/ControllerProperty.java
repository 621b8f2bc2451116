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
                            Boolean.class, Boolean.FALSE),
  /**
   * How long, in milliseconds, a request waits for the request lock of its
   * root view port (the lock that lets one request at a time work on a
   * browser window) before it gives up.
   */
  ROOT_VIEW_PORT_REQUEST_LOCK_TIMEOUT("oracle.adf.controller.rootViewPortRequestLockTimeout",
                                      Long.class, Long.valueOf(120000L)),
  /** The JNDI name of the data source save points are stored in; none by default. */
  SAVEPOINT_DATASOURCE("oracle.adf.controller.savepointDatasource", String.class, null),
  /** How long, in seconds, a save point is kept (its time to live); a day by default. */
  SAVEPOINT_EXPIRATION("oracle.adf.controller.savepointExpiration", Long.class, Long.valueOf(86400L)),
  /**
   * Whether save points are created implicitly, when a window with a
   * critical task flow ends its request or is closed.
   */
  ENABLE_IMPLICIT_SAVEPOINTS("oracle.adf.controller.enableImplicitSavepoints",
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
