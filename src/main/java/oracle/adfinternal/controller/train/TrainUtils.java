package oracle.adfinternal.controller.train;

import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.StateUtils;

/**
 * Helpers for the train of the task flow running in the current view port.
 */
public final class TrainUtils
{
  private TrainUtils()
  {
  }

  /**
   * Marks an activity of the current train as visited or not visited.
   * @param activityId the activity; ignored if it is no stop of the train
   * @param visited whether it was visited
   */
  public static void markVisited(ActivityId activityId, boolean visited)
  {
    TrainModel trainModel = findCurrentTrainModel();
    if (trainModel != null)
      trainModel.markVisited(activityId, visited);
  }

  /**
   * Returns the train of the task flow running in the current view port,
   * kept in its page flow scope and created there on first use.
   * @return the train, or null if the running task flow is no train
   */
  public static TrainModel findCurrentTrainModel()
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    if (viewPort == null)
      return null;
    TaskFlowId taskFlowId = StateUtils.getCurrentTaskFlowDefinitionId(viewPort);
    if (taskFlowId == null)
      return null;
    TaskFlowDefinition definition = MetadataService.getInstance().getTaskFlowDefinition(taskFlowId);
    if (definition == null || !definition.isTrain())
      return null;

    Map<String, Object> pageFlowScope = viewPort.getPageFlowScopeMap(adfcContext);
    TrainModel trainModel = (TrainModel)pageFlowScope.get(TRAIN_MODEL_KEY);
    if (trainModel == null)
    {
      trainModel = new TrainModel(taskFlowId);
      pageFlowScope.put(TRAIN_MODEL_KEY, trainModel);
    }
    return trainModel;
  }

  private static final String TRAIN_MODEL_KEY = "oracle.adf.controller.trainModel";
}
