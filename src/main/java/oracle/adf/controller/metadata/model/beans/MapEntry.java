package oracle.adf.controller.metadata.model.beans;

/**
 * A <code>map-entry</code>: a key with a value or null value.
 */
public interface MapEntry
  extends CollectionEntry
{
  /**
   * @return the key text
   */
  String getKey();
}
