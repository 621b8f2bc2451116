package oracle.adf.controller.metadata;

import java.io.Serializable;

import oracle.adf.controller.TaskFlowId;

/**
 * Identifies an activity: the task flow that holds it (null for the
 * unbounded task flow) and its id inside that flow.
 */
public final class ActivityId implements Serializable
{
  /**
   * The id that matches every activity of the unbounded task flow in a
   * control flow rule.
   */
  public static final ActivityId WILDCARD_ACTIVITY_ID = new ActivityId(null, "*");

  /**
   * @param taskFlowId the task flow holding the activity, null for the
   *                   unbounded task flow
   * @param localActivityId the id of the activity inside its task flow
   * @throws IllegalArgumentException when the local id is empty
   */
  public ActivityId(TaskFlowId taskFlowId, String localActivityId)
  {
    if (localActivityId == null || localActivityId.trim().length() == 0)
      throw new IllegalArgumentException("Invalid activity id: '" + localActivityId + "'");
    mTaskFlowId = taskFlowId;
    mLocalActivityId = localActivityId;
  }

  /**
   * @return the task flow holding the activity, null for the unbounded one
   */
  public TaskFlowId getTaskFlowId()
  {
    return mTaskFlowId;
  }

  /**
   * @return the id of the activity inside its task flow
   */
  public String getLocalActivityId()
  {
    return mLocalActivityId;
  }

  /**
   * @return the JSF view id that stands for this activity:
   *         <code>/</code> followed by the local activity id
   */
  public String getViewId()
  {
    return "/" + mLocalActivityId;
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
      return true;
    if (!(other instanceof ActivityId))
      return false;
    ActivityId id = (ActivityId)other;
    return mLocalActivityId.equals(id.mLocalActivityId) &&
           (mTaskFlowId == null ? id.mTaskFlowId == null : mTaskFlowId.equals(id.mTaskFlowId));
  }

  @Override
  public int hashCode()
  {
    return mLocalActivityId.hashCode() * 31 + (mTaskFlowId == null ? 0 : mTaskFlowId.hashCode());
  }

  /**
   * @return <code>documentName#taskFlowId@activityId</code>, or the plain
   *         local id for an activity of the unbounded task flow
   */
  @Override
  public String toString()
  {
    return mTaskFlowId == null ? mLocalActivityId : mTaskFlowId + "@" + mLocalActivityId;
  }

  private final TaskFlowId mTaskFlowId;
  private final String mLocalActivityId;
  private static final long serialVersionUID = 1L;
}
