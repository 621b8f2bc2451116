package oracle.adf.controller.metadata.model;

/**
 * An <code>input-parameter-definition</code> of a task flow definition.
 */
public interface TaskFlowInputParameter
  extends NamedParameter
{
  /**
   * @return the converter (an EL expression), or null
   */
  String getConverter();

  /**
   * @return true if the caller must pass a value
   */
  boolean isRequired();
}
