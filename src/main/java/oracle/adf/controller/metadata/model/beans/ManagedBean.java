package oracle.adf.controller.metadata.model.beans;

import java.util.List;

import oracle.adf.controller.metadata.model.UIInfo;

/**
 * A <code>managed-bean</code> of a page flow.
 */
public interface ManagedBean
  extends UIInfo, ListEntriesHolder, MapEntriesHolder
{
  /**
   * @return the name of the bean (<code>managed-bean-name</code>)
   */
  String getName();

  /**
   * @return the scope of the bean, or null when none could be read
   */
  ManagedBeanScopeType getScope();

  /**
   * @return the class name of the bean (<code>managed-bean-class</code>)
   */
  String getBeanClass();

  /**
   * @return the managed properties in document order
   */
  List<ManagedProperty> getManagedProperties();

  /**
   * @return what the bean is initialized with: nothing, properties, a list or
   *         a map
   */
  ManagedBeanType getManagedBeanType();
}
