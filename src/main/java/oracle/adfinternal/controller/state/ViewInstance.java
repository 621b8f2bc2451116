package oracle.adfinternal.controller.state;

import java.io.Serializable;

import oracle.adf.controller.internal.ViewInstanceFwk;
import oracle.adf.controller.metadata.ActivityId;

/**
 *  A view shown by a view port: the view activity together with the page flow stack entry
 *  that was on top when the view was set.  The same view in another task flow instance is
 *  another view instance.
 */
public class ViewInstance
  implements ViewInstanceFwk, Serializable
{
  private static final long serialVersionUID = 1L;

  private final ActivityId mActivityId;
  private final String     mStackEntryId;

  /**
   *  Constructor
   *  @param activityId the view activity, may be null
   *  @param stackEntryId the instance token of the page flow stack entry, may be null
   */
  public ViewInstance(
    ActivityId activityId,
    String     stackEntryId)
  {
    mActivityId = activityId;
    mStackEntryId = stackEntryId;
  }

  /**
   *  Returns the view activity.
   *  @return activity id
   */
  public ActivityId getActivityId()
  {
    return mActivityId;
  }

  /**
   *  Returns the instance token of the page flow stack entry.
   *  @return stack entry id
   */
  public String getStackEntryId()
  {
    return mStackEntryId;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof ViewInstance))
      return false;
    ViewInstance other = (ViewInstance)o;
    return equal(mActivityId, other.mActivityId) && equal(mStackEntryId, other.mStackEntryId);
  }

  @Override
  public int hashCode()
  {
    int hash = (mActivityId == null) ? 0 : mActivityId.hashCode();
    return 31 * hash + ((mStackEntryId == null) ? 0 : mStackEntryId.hashCode());
  }

  private static boolean equal(Object a, Object b)
  {
    return (a == null) ? (b == null) : a.equals(b);
  }
}
