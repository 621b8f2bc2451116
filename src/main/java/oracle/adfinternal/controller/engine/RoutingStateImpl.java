package oracle.adfinternal.controller.engine;

import java.io.Serializable;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.activity.RoutingState;
import oracle.adfinternal.controller.util.model.ModelExceptionHandler;

/**
 * The routing state of one routing run of the ControlFlowEngine. It is kept
 * in the session when routing is suspended for authentication, so it is
 * serializable; the model exception handler belongs to the executing
 * activity only and is not kept.
 */
public class RoutingStateImpl
  implements RoutingState, Serializable
{
  /**
   * Starts routing from an activity.
   * @param from the activity routing starts from, or null
   * @param fromAction the action that produced the outcome, or null
   * @param outcome the outcome to route with, or null
   */
  public RoutingStateImpl(ActivityId from, String fromAction, String outcome)
  {
    mCurrentActivity = from;
    mCurrentFromAction = fromAction;
    mCurrentOutcome = outcome;
  }

  @Override
  public ActivityId getCurrentActivity()
  {
    return mCurrentActivity;
  }

  @Override
  public void setCurrentActivity(ActivityId activityId)
  {
    mCurrentActivity = activityId;
  }

  @Override
  public ActivityId getNextActivity()
  {
    return mNextActivity;
  }

  @Override
  public void setNextActivity(ActivityId activityId)
  {
    mNextActivity = activityId;
  }

  @Override
  public String getCurrentOutcome()
  {
    return mCurrentOutcome;
  }

  @Override
  public void setCurrentOutcome(String outcome)
  {
    mCurrentOutcome = outcome;
  }

  @Override
  public String getCurrentFromAction()
  {
    return mCurrentFromAction;
  }

  @Override
  public void setCurrentFromAction(String fromAction)
  {
    mCurrentFromAction = fromAction;
  }

  @Override
  public boolean getRoutingComplete()
  {
    return mRoutingComplete;
  }

  @Override
  public void setRoutingComplete(boolean complete)
  {
    mRoutingComplete = complete;
  }

  @Override
  public boolean getActivityReached()
  {
    return mActivityReached;
  }

  @Override
  public void setActivityReached(boolean reached)
  {
    mActivityReached = reached;
  }

  @Override
  public boolean isCustomNavigationPerformed()
  {
    return mCustomNavigationPerformed;
  }

  @Override
  public void setCustomNavigationPerformed(boolean performed)
  {
    mCustomNavigationPerformed = performed;
  }

  @Override
  public ModelExceptionHandler getModelExceptionHandler()
  {
    return mModelExceptionHandler;
  }

  @Override
  public void setModelExceptionHandler(ModelExceptionHandler handler)
  {
    mModelExceptionHandler = handler;
  }

  @Override
  public String toString()
  {
    return String.format("RoutingState[current=%s, next=%s, fromAction=%s, outcome=%s, " +
                         "complete=%s, reached=%s]",
                         mCurrentActivity, mNextActivity, mCurrentFromAction,
                         mCurrentOutcome, mRoutingComplete, mActivityReached);
  }

  private ActivityId mCurrentActivity;
  private ActivityId mNextActivity;
  private String mCurrentOutcome;
  private String mCurrentFromAction;
  private boolean mRoutingComplete = false;
  private boolean mActivityReached = false;
  private boolean mCustomNavigationPerformed = false;
  private transient ModelExceptionHandler mModelExceptionHandler;

  private static final long serialVersionUID = 1L;
}
