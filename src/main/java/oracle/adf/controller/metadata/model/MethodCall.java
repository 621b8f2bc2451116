package oracle.adf.controller.metadata.model;

import java.util.List;

/**
 * A <code>method-call</code> activity.
 */
public interface MethodCall
  extends Activity
{
  /**
   * @return the method expression to invoke
   */
  String getMethod();

  /**
   * @return the parameters of the method, in their order
   */
  List<Parameter> getParameters();

  /**
   * @return true if the outcome is the string form of the method's result
   */
  boolean convertToString();

  /**
   * @return the fixed outcome, or null
   */
  String getDefaultOutcome();

  /**
   * @return the expression that receives the method's result, or null
   */
  String getReturnValue();
}
