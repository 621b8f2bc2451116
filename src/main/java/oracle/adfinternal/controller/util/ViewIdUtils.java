package oracle.adfinternal.controller.util;

import oracle.adf.controller.metadata.ActivityId;

/**
 * Helpers for the JSF view ids of view activities.
 */
public final class ViewIdUtils
{
  private ViewIdUtils()
  {
  }

  /**
   * Returns the view id a view activity has when its metadata names none:
   * <code>/</code> followed by the activity's local id.
   * @param activityId the id of the view activity
   * @return the default view id, or null for a null activity id
   */
  public static String getDefaultViewId(ActivityId activityId)
  {
    if (activityId == null)
      return null;
    return "/" + activityId.getLocalActivityId();
  }
}
