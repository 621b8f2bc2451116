package oracle.adf.controller;

/**
 * The running instance of a task flow in a view port: the one at the top of
 * the view port's page-flow stack.
 */
public abstract class TaskFlowContext
{
  /**
   * @return the id of the task flow, or null for the unbounded task flow
   */
  public abstract TaskFlowId getTaskFlowId();

  /**
   * @return true if the task flow holds data changes that are not committed
   */
  public abstract boolean isDataDirty();
}
