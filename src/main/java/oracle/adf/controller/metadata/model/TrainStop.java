package oracle.adf.controller.metadata.model;

/**
 * A <code>train-stop</code>: how an activity takes part in a train.
 */
public interface TrainStop
  extends UIInfo
{
  /**
   * @return the outcome used to navigate to this stop, or null
   */
  String getOutcome();

  /**
   * @return the <code>sequential</code> value (an EL expression or boolean
   *         text), or null
   */
  String getSequential();

  /**
   * @return the <code>skip</code> value (an EL expression or boolean text),
   *         or null
   */
  String getSkip();

  /**
   * @return the <code>ignore</code> value (an EL expression or boolean text),
   *         or null
   */
  String getIgnore();
}
