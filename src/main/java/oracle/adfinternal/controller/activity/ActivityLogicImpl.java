package oracle.adfinternal.controller.activity;

import oracle.adf.controller.internal.security.AuthorizationEnforcer;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.TimedEvent;
import oracle.adfinternal.controller.util.TimedEventKey;

/**
 * Base of the activity logic classes: the read permission check on the task
 * flow of the executing activity, the timed event of an execution, and no
 * pre-navigate event unless a subclass asks for one.
 */
public abstract class ActivityLogicImpl
  implements ActivityLogic
{
  /**
   * By default activities publish no pre-navigate event.
   * @return false
   */
  @Override
  public boolean canPublishPreNavigateEvent()
  {
    return false;
  }

  /**
   * Creates the event that logs the execution of the activity with its id,
   * type and the document it is defined in.
   */
  @Override
  public TimedEvent createTimedEvent(Activity activity, Object metadata)
  {
    TimedEvent event =
      LogUtils.createTimedEvent(TimedEventKey.EXECUTE_ACTIVITY, LOG, null,
                                activity.getId(), activity.getType());
    if (event.isEnabled())
    {
      event.addContext(activity.getParsingContext());
    }
    return event;
  }

  /**
   * Checks that the current user may read the task flow of the activity
   * routing stands on, when the activity requires the check.
   * @param routingState the routing state; its current activity is checked
   */
  protected void checkReadPermission(RoutingState routingState)
  {
    ActivityId activityId = routingState.getCurrentActivity();
    if (activityId != null && isPermissionCheckRequired(activityId))
    {
      AuthorizationEnforcer.checkRead(activityId.getTaskFlowId());
    }
  }

  /**
   * Tells whether the read permission of an activity is checked. By default
   * only activities of bounded task flows are checked: the unbounded task
   * flow has no task flow permission.
   * @param activityId the activity
   * @return true if the permission is checked
   */
  protected boolean isPermissionCheckRequired(ActivityId activityId)
  {
    return activityId.getTaskFlowId() != null;
  }

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(ActivityLogicImpl.class);
}
