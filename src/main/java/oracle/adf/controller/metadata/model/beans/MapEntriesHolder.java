package oracle.adf.controller.metadata.model.beans;

import java.util.List;

/**
 * A bean or property whose value is a map (<code>map-entries</code>).
 */
public interface MapEntriesHolder
{
  /**
   * @return the map entries in document order, or null when there are none
   */
  List<MapEntry> getMapEntries();

  /**
   * @return the class of the map keys (<code>key-class</code>), or null
   */
  String getMapKeyClass();

  /**
   * @return the class of the map values (<code>value-class</code>), or null
   */
  String getMapValueClass();
}
