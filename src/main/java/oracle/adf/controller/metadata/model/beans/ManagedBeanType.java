package oracle.adf.controller.metadata.model.beans;

/**
 * What a managed bean is initialized with.
 */
public enum ManagedBeanType
{
  /** Nothing: the bean is only created. */
  EMPTY,
  /** Its <code>managed-property</code> elements. */
  MANAGED_PROPERTIES,
  /** Its <code>list-entries</code>; the bean is a list. */
  LIST,
  /** Its <code>map-entries</code>; the bean is a map. */
  MAP
}
