package oracle.adfinternal.controller.activity;

import oracle.adf.controller.metadata.model.Activity;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.util.TimedEvent;

/**
 * The run-time behaviour of one activity type. The ControlFlowEngine gets
 * the logic of an activity from the ActivityLogicFactory and executes it
 * when routing reaches the activity.
 */
public interface ActivityLogic
{
  /**
   * Executes an activity.
   * @param adfcContext the ADFc request context
   * @param routingState the routing state; the activity sets the outcome,
   *                     the next activity or the completion of routing
   * @param metadata the metadata object of the activity
   * @throws Exception when the activity fails; the engine hands it to the
   *                   exception handlers of the task flows
   */
  void execute(AdfcContext adfcContext, RoutingState routingState,
               Object metadata)
    throws Exception;

  /**
   * @return true if a pre-navigate event is published before the activity
   *         executes
   */
  boolean canPublishPreNavigateEvent();

  /**
   * Creates the event that measures and logs one execution of an activity.
   * @param activity the activity
   * @param metadata the metadata object of the activity
   * @return the event, not yet started
   */
  TimedEvent createTimedEvent(Activity activity, Object metadata);
}
