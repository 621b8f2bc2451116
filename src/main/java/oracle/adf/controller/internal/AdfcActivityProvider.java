package oracle.adf.controller.internal;

import javax.faces.context.FacesContext;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;

/**
 * A custom source of activities, registered as the service
 * <code>oracle.adf.controller.internal.AdfcActivityProvider</code>. The
 * metadata service asks it before the task flow metadata.
 */
public abstract class AdfcActivityProvider
{
  /**
   * @param facesContext the current faces context
   * @param activityId the id of an activity
   * @return the activity, or null when the provider does not define it
   */
  public abstract Activity getActivity(FacesContext facesContext, ActivityId activityId);

  /**
   * @param taskFlowId a task flow, null for the unbounded task flow
   * @param viewId a JSF view id
   * @return the id of the activity that shows the view, or null
   */
  public abstract ActivityId getActivityId(TaskFlowId taskFlowId, String viewId);
}
