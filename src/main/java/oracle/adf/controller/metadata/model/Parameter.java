package oracle.adf.controller.metadata.model;

/**
 * A <code>parameter</code> of a method call: its class and value.
 */
public interface Parameter
  extends UIInfo
{
  /**
   * @return the class name of the parameter, or null
   */
  String getType();

  /**
   * @return the value of the parameter (an EL expression)
   */
  String getValueExpression();
}
