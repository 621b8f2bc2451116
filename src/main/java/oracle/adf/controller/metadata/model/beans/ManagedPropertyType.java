package oracle.adf.controller.metadata.model.beans;

/**
 * What a managed property is set to.
 */
public enum ManagedPropertyType
{
  /** A <code>value</code> or <code>null-value</code>. */
  VALUE,
  /** A list (<code>list-entries</code>). */
  LIST,
  /** A map (<code>map-entries</code>). */
  MAP
}
