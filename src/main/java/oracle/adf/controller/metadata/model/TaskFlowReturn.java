package oracle.adf.controller.metadata.model;

/**
 * A <code>task-flow-return</code> activity.
 */
public interface TaskFlowReturn
  extends Activity
{
  /**
   * @return the outcome returned to the caller
   */
  Outcome getOutcome();
}
