package oracle.adfinternal.controller.state;

/**
 *  The status of a task flow instance on a page flow stack.
 */
public enum TaskFlowStatus
{
  /** The task flow is running. */
  ACTIVE,

  /** The task flow was left without a return (exception unwinding). */
  ABANDONED
}
