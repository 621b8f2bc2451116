package oracle.adfinternal.controller.util;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.PageFlow;

/**
 * Helpers for the JSF view ids of view activities. The controller shows a
 * view activity as the JSF view id <code>/</code> followed by the
 * activity's local id (see {@link ActivityId#getViewId()}).
 */
public final class ViewIdUtils
{
  private ViewIdUtils()
  {
  }

  /**
   * Returns the view id a view activity has when its metadata names none:
   * <code>/</code> followed by the activity's local id, as
   * {@link ActivityId#getViewId()}.
   * @param activityId the id of the view activity
   * @return the default view id, or null for a null activity id
   */
  public static String getDefaultViewId(ActivityId activityId)
  {
    if (activityId == null)
      return null;
    return activityId.getViewId();
  }

  /**
   * Returns the activity a JSF view id shows in a task flow: the view
   * activity whose page is that view id, or else the activity whose local
   * id is the view id without its leading <code>/</code>.
   * @param taskFlowId the task flow, null for the unbounded page flow
   * @param viewId the JSF view id, possibly null
   * @return the activity id, or null when the view id names none
   */
  public static ActivityId viewIdToActivityId(TaskFlowId taskFlowId, String viewId)
  {
    if (viewId == null)
      return null;

    MetadataService metadataService = MetadataService.getInstance();
    PageFlow pageFlow = (taskFlowId == null) ? metadataService.getAdfPageFlow()
                                             : metadataService.getTaskFlowDefinition(taskFlowId);
    if (pageFlow != null && viewId.length() > 0)
    {
      ActivityId activityId = pageFlow.getViewActivity(viewId);
      if (activityId != null)
        return activityId;
    }

    String localId = viewId.startsWith("/") ? viewId.substring(1) : viewId;
    if (localId.trim().length() == 0)
      return null;
    return new ActivityId(taskFlowId, localId);
  }

  /**
   * @param activityId an activity id, possibly null
   * @return whether the id names a view activity of the metadata
   */
  public static boolean isValidViewActivity(ActivityId activityId)
  {
    if (activityId == null)
      return false;
    Activity activity = MetadataService.getInstance().getActivity(activityId);
    return activity != null && "view".equals(activity.getType());
  }
}
