package oracle.adfinternal.controller.activity;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.util.model.ModelExceptionHandler;

/**
 * The cursor of one control flow routing run: where routing stands, what
 * comes next and whether it is done. Activities read it and change it to
 * steer the routing that the ControlFlowEngine performs.
 */
public interface RoutingState
{
  /**
   * @return the activity routing currently stands on, or null before the
   *         first activity
   */
  ActivityId getCurrentActivity();

  /**
   * @param activityId the activity routing now stands on
   */
  void setCurrentActivity(ActivityId activityId);

  /**
   * @return the activity to execute next, regardless of the control flow
   *         rules, or null to evaluate the rules
   */
  ActivityId getNextActivity();

  /**
   * @param activityId the activity to execute next, or null to evaluate the
   *                   control flow rules
   */
  void setNextActivity(ActivityId activityId);

  /**
   * @return the outcome the control flow rules are matched against
   */
  String getCurrentOutcome();

  /**
   * @param outcome the outcome the control flow rules are matched against
   */
  void setCurrentOutcome(String outcome);

  /**
   * @return the action (method expression) that produced the outcome
   */
  String getCurrentFromAction();

  /**
   * @param fromAction the action (method expression) that produced the
   *                   outcome
   */
  void setCurrentFromAction(String fromAction);

  /**
   * @return true once routing must stop
   */
  boolean getRoutingComplete();

  /**
   * @param complete true to stop routing
   */
  void setRoutingComplete(boolean complete);

  /**
   * @return true if routing reached an activity
   */
  boolean getActivityReached();

  /**
   * @param reached whether routing reached an activity
   */
  void setActivityReached(boolean reached);

  /**
   * @return true if the custom navigation handler chose the next activity
   */
  boolean isCustomNavigationPerformed();

  /**
   * @param performed whether the custom navigation handler chose the next
   *                  activity
   */
  void setCustomNavigationPerformed(boolean performed);

  /**
   * @return the model exception handler of the executing activity, or null
   */
  ModelExceptionHandler getModelExceptionHandler();

  /**
   * @param handler the model exception handler of the executing activity,
   *                or null when no activity executes
   */
  void setModelExceptionHandler(ModelExceptionHandler handler);
}
