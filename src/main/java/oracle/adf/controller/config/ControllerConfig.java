package oracle.adf.controller.config;

import javax.faces.context.FacesContext;

/**
 * Reads the controller's settings. A setting is configured as a context
 * parameter of the web application, or else as a Java system property, under
 * its {@link ControllerProperty#getPropertyName() property name}.
 */
public final class ControllerConfig
{
  private ControllerConfig()
  {
  }

  /**
   * @param property a setting
   * @return the configured text of the setting, or null when it is not set
   */
  public static String getCurrentProperty(ControllerProperty property)
  {
    String name = property.getPropertyName();
    FacesContext context = FacesContext.getCurrentInstance();
    String value = (context == null) ? null : context.getExternalContext().getInitParameter(name);
    return (value == null) ? System.getProperty(name) : value;
  }

  /**
   * @param property a setting
   * @param value the configured text of the setting, or null
   * @return the value converted to the setting's type, or its default when
   *         the text is null or blank
   */
  public static Object getDefaultedProperty(ControllerProperty property, String value)
  {
    if (value == null || value.trim().length() == 0)
      return property.getDefaultValue();
    value = value.trim();
    if (property.getType() == Boolean.class)
      return Boolean.valueOf(value);
    if (property.getType() == Long.class)
      return Long.valueOf(value);
    return value;
  }

  /**
   * @param property a setting
   * @return the setting's value as configured, or its default
   */
  public static Object getProperty(ControllerProperty property)
  {
    return getDefaultedProperty(property, getCurrentProperty(property));
  }
}
