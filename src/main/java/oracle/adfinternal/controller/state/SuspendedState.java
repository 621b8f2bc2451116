package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.activity.RoutingState;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 *  What the controller was about to do when it found that the user must authenticate
 *  first; handed to the authentication handler.
 */
public abstract class SuspendedState
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final ActivityId    mNextActivity;
  private final String        mViewPortId;
  private String              mReturnUrl;
  private TaskFlowId          mTaskFlowId;
  private Map<String, Object> mInParams;
  private DCFrame             mParentDcFrame;
  private boolean             mDoUrlParamConversion;
  private ActivityId          mActivityId;

  /**
   *  Constructor
   *  @param routingState the routing state at the suspension
   *  @param requestState the request state at the suspension
   */
  protected SuspendedState(
    RoutingState routingState,
    RequestState requestState)
  {
    mNextActivity = routingState.getNextActivity();
    ViewPortContextImpl viewPort = requestState.getCurrentViewPortContext();
    mViewPortId = (viewPort == null) ? null : viewPort.getViewPortId();
  }

  /** @param returnUrl the URL to return to for a task flow invoked by URL */
  public void setReturnUrl(String returnUrl)
  {
    mReturnUrl = returnUrl;
  }

  /** @param taskFlowId the task flow being invoked */
  public void setTaskFlowId(TaskFlowId taskFlowId)
  {
    mTaskFlowId = taskFlowId;
  }

  /** @param inParams the input parameters of the task flow being invoked */
  public void setInParams(Map<String, Object> inParams)
  {
    mInParams = inParams;
  }

  /** @param parentDcFrame the data control frame of the caller */
  public void setParentDcFrame(DCFrame parentDcFrame)
  {
    mParentDcFrame = parentDcFrame;
  }

  /** @param doUrlParamConversion true if the input parameters are URL strings to convert */
  public void setDoUrlParamConversion(boolean doUrlParamConversion)
  {
    mDoUrlParamConversion = doUrlParamConversion;
  }

  /** @param activityId the task flow call activity being run */
  public void setActivityId(ActivityId activityId)
  {
    mActivityId = activityId;
  }
}
