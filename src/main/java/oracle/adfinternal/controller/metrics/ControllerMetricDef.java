package oracle.adfinternal.controller.metrics;

/**
 * The states of the controller that are tracked as metrics; each names the
 * state tracker that {@link oracle.adfinternal.controller.util.LogUtils#getStateTracker}
 * hands out for it.
 */
public enum ControllerMetricDef
{
  /** The scope of a managed bean. */
  BEAN_SCOPE,
  /** The number of running instances of a task flow. */
  TASKFLOW_ACTIVE
}
