package oracle.adfinternal.controller.state;

import oracle.adfinternal.controller.activity.RoutingState;

/**
 *  A task flow invocation (e.g. by URL) suspended for authentication.
 */
public class SuspendedInvokeState
  extends SuspendedState
{
  private static final long serialVersionUID = 1L;

  /**
   *  Constructor
   *  @param routingState the routing state at the suspension
   *  @param requestState the request state at the suspension
   */
  public SuspendedInvokeState(
    RoutingState routingState,
    RequestState requestState)
  {
    super(routingState, requestState);
  }
}
