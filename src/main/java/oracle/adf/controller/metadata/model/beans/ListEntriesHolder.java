package oracle.adf.controller.metadata.model.beans;

import java.util.List;

/**
 * A bean or property whose value is a list (<code>list-entries</code>).
 */
public interface ListEntriesHolder
{
  /**
   * @return the list entries in document order, or null when there are none
   */
  List<CollectionEntry> getListEntries();

  /**
   * @return the class of the list values (<code>value-class</code>), or null
   */
  String getListValueClass();
}
