package oracle.adfinternal.controller.beans;

import java.lang.reflect.InvocationTargetException;

/**
 * Reads and writes the JavaBeans properties of managed beans. Hands on to
 * Apache Commons BeanUtils.
 */
final class PropertyUtils
{
  private PropertyUtils()
  {
  }

  /**
   * @param bean the bean
   * @param name the property name
   * @return the value of the property
   * @throws NoSuchMethodException if the property has no getter
   * @throws IllegalAccessException if the getter is not accessible
   * @throws InvocationTargetException if the getter throws
   */
  static Object getProperty(Object bean, String name)
    throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
  {
    return org.apache.commons.beanutils.PropertyUtils.getProperty(bean, name);
  }

  /**
   * @param bean the bean
   * @param name the property name
   * @return the type of the property, or null if the bean has no such
   *         property
   * @throws NoSuchMethodException if the property cannot be examined
   * @throws IllegalAccessException if the property cannot be examined
   * @throws InvocationTargetException if the property cannot be examined
   */
  static Class<?> getPropertyType(Object bean, String name)
    throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
  {
    return org.apache.commons.beanutils.PropertyUtils.getPropertyType(bean, name);
  }

  /**
   * Sets a property, which may be nested or indexed.
   * @param bean the bean
   * @param name the property name
   * @param value the value
   * @throws NoSuchMethodException if the property has no setter
   * @throws IllegalAccessException if the setter is not accessible
   * @throws InvocationTargetException if the setter throws
   */
  static void setProperty(Object bean, String name, Object value)
    throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
  {
    org.apache.commons.beanutils.PropertyUtils.setProperty(bean, name, value);
  }

  /**
   * Sets a simple property (neither nested nor indexed).
   * @param bean the bean
   * @param name the property name
   * @param value the value
   * @throws NoSuchMethodException if the property has no setter
   * @throws IllegalAccessException if the setter is not accessible
   * @throws InvocationTargetException if the setter throws
   */
  static void setSimpleProperty(Object bean, String name, Object value)
    throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
  {
    org.apache.commons.beanutils.PropertyUtils.setSimpleProperty(bean, name, value);
  }
}
