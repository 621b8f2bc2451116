package oracle.adf.controller.metadata.model;

/**
 * The <code>task-flow-reentry</code> setting of a task flow definition.
 */
public interface TaskFlowReentry
  extends UIInfo
{
  /**
   * @return true if reentry is allowed
   */
  boolean isAllowed();

  /**
   * @return true if reentry depends on the outcome of the return activity
   */
  boolean isOutcomeDependent();
}
