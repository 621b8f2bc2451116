package oracle.adf.controller.metadata.model;

/**
 * A name/value pair of a task flow call: an input parameter or a return value.
 */
public interface ValueMapping
  extends UIInfo
{
  /**
   * @return the name
   */
  String getValueName();

  /**
   * @return the value (an EL expression)
   */
  String getValueExpression();

  /**
   * @return true if the value is passed by value rather than by reference
   */
  boolean passByValue();
}
