package oracle.adf.controller.metadata.model.beans;

/**
 * A <code>managed-property</code> of a managed bean. Like a list entry it has
 * a value or null value; it may instead hold a list or a map.
 */
public interface ManagedProperty
  extends CollectionEntry, ListEntriesHolder, MapEntriesHolder
{
  /**
   * @return the name of the property
   */
  String getPropertyName();

  /**
   * @return whether the property is set to a value, a list or a map
   */
  ManagedPropertyType getPropertyType();

  /**
   * @return the class of the property (<code>property-class</code>), or null
   */
  String getPropertyClass();
}
