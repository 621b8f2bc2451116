package oracle.adf.controller.internal.binding;

import oracle.adf.controller.metadata.ActivityId;

/**
 * Binding information of regions and activities. This host has no ADF Model,
 * so there are no binding containers: a binding path is the view id of the
 * activity, and the binding container hierarchy is empty.
 */
public final class RegionUtils
{
  private RegionUtils()
  {
  }

  /**
   * @param activityId an activity
   * @return the binding path of the activity: its view id, the same form
   *         used for the current view when no activity is given
   */
  public static String getBindingPath(ActivityId activityId)
  {
    return activityId.getViewId();
  }

  /**
   * @return a readable dump of the binding container hierarchy
   */
  public static String getBindingHierarchyDump()
  {
    return "No binding containers (ADF Model is not present)";
  }
}
