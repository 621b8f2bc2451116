package oracle.adf.controller.metadata.model.beans;

import oracle.adf.controller.metadata.model.UIInfo;

/**
 * An entry of a list: a <code>value</code> or a <code>null-value</code>.
 */
public interface CollectionEntry
  extends UIInfo
{
  /**
   * @return the value text (may be an EL expression), or null
   */
  String getValue();

  /**
   * @return true if the entry is a <code>null-value</code>
   */
  boolean isNullValue();
}
