package oracle.adfinternal.controller.savepoint;

import java.io.ObjectStreamClass;

import oracle.adf.controller.config.ControllerConfig;
import oracle.adf.controller.config.ControllerProperty;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.ADFContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.security.SecurityContext;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Helpers of the save point code: its settings and its exceptions.
 */
public final class SavePointUtil
{
  private SavePointUtil()
  {
  }

  /**
   * @return whether a data source for save points is configured
   */
  public static boolean isDataSourceAvailable()
  {
    Object name = ControllerConfig.getProperty(ControllerProperty.SAVEPOINT_DATASOURCE);
    return name != null && name.toString().trim().length() > 0;
  }

  /**
   * @return the JNDI name of the data source save points are stored in, or
   *         null when none is configured
   */
  public static String getDataSourceName()
  {
    return (String)ControllerConfig.getProperty(ControllerProperty.SAVEPOINT_DATASOURCE);
  }

  /**
   * @return how long, in seconds, a new save point is kept
   */
  public static long getSavePointTimeToLive()
  {
    return ((Long)ControllerConfig.getProperty(ControllerProperty.SAVEPOINT_EXPIRATION)).longValue();
  }

  /**
   * @return the user of the current request, whom the save points it
   *         creates and sees belong to; null for an anonymous user
   */
  public static String getOwner()
  {
    ADFContext context = ADFContext.findCurrent();
    SecurityContext securityContext = (context == null) ? null : context.getSecurityContext();
    return (securityContext == null) ? null : securityContext.getUserName();
  }

  /**
   * @return the version of the stored form of save points: a save point
   *         stored in another form cannot be read back
   */
  public static String getCurrentVersion()
  {
    return Long.toString(ObjectStreamClass.lookup(SavePointImpl.class).getSerialVersionUID());
  }

  /**
   * @return whether save points are created implicitly (when a window with
   *         a critical task flow ends its request or is closed)
   */
  public static boolean areImplicitSavePointsEnabled()
  {
    return Boolean.TRUE.equals(ControllerConfig.getProperty(ControllerProperty.ENABLE_IMPLICIT_SAVEPOINTS));
  }

  /**
   * Creates a save point exception and logs it.
   * @param key the key of the message
   * @return the exception, for the caller to throw
   */
  public static SavePointException createAndLogSavePointException(ExceptionKey key)
  {
    return createAndLogSavePointException(key, null);
  }

  /**
   * Creates a save point exception and logs it.
   * @param key the key of the message
   * @param cause the cause, possibly null
   * @param params the parameters of the message
   * @return the exception, for the caller to throw
   */
  public static SavePointException createAndLogSavePointException(ExceptionKey key, Throwable cause,
                                                                  Object... params)
  {
    SavePointException ex = new SavePointException(key, cause, params);
    if (cause != null)
      LOG.severe(ex.getMessage(), cause);
    else
      LOG.severe(ex.getMessage());
    return ex;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(SavePointUtil.class);
}
