package oracle.adf.controller.metadata.model;

/**
 * An activity that may be a stop of a train.
 */
public interface TrainStopContainer
  extends Activity
{
  /**
   * @return the train stop of the activity, or null
   */
  TrainStop getTrainStop();
}
