package oracle.adfinternal.controller.train;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.TrainStopContainer;

/**
 * The train of one running instance of a train task flow: which of its
 * stops (activities with a <code>train-stop</code>) is current and which
 * were visited. It lives in the instance's page flow scope.
 */
public class TrainModel
  implements Serializable
{
  /**
   * @param taskFlowId the train task flow
   */
  TrainModel(TaskFlowId taskFlowId)
  {
    mTaskFlowId = taskFlowId;
  }

  /**
   * Makes an activity the current stop, if it is a stop of this train.
   * @param activityId the activity
   */
  public void setCurrentTrainStop(ActivityId activityId)
  {
    if (isTrainStop(activityId))
      mCurrentStop = activityId;
  }

  /**
   * Marks a stop of this train as visited or not visited.
   * @param activityId the activity; ignored if it is no stop of this train
   * @param visited whether it was visited
   */
  void markVisited(ActivityId activityId, boolean visited)
  {
    if (!isTrainStop(activityId))
      return;
    if (visited)
      mVisitedStops.add(activityId);
    else
      mVisitedStops.remove(activityId);
  }

  private boolean isTrainStop(ActivityId activityId)
  {
    if (activityId == null || !mTaskFlowId.equals(activityId.getTaskFlowId()))
      return false;
    Activity activity = MetadataService.getInstance().getActivity(activityId);
    if (activity == null)
      return false;
    Object metadata = activity.getMetadataObject();
    return metadata instanceof TrainStopContainer &&
           ((TrainStopContainer)metadata).getTrainStop() != null;
  }

  private final TaskFlowId mTaskFlowId;
  private ActivityId mCurrentStop;
  private final Set<ActivityId> mVisitedStops = new HashSet<ActivityId>();

  private static final long serialVersionUID = 1L;
}
