package oracle.adfinternal.controller;

import oracle.adfinternal.controller.config.ControllerSystemProperty;

/**
 * Access to the Java system properties the controller reads.
 */
public final class InternalConstants
{
  private InternalConstants()
  {
  }

  /**
   * @param property a system property of the controller
   * @return its value, or null when it is not set
   */
  public static String getSystemProperty(ControllerSystemProperty property)
  {
    return System.getProperty(property.getPropertyName());
  }

  /**
   * @param property a system property of the controller
   * @param defaultValue the value returned when the property is not set
   * @return its value, or the default
   */
  public static String getSystemProperty(ControllerSystemProperty property, String defaultValue)
  {
    return System.getProperty(property.getPropertyName(), defaultValue);
  }
}
