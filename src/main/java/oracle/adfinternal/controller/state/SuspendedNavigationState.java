package oracle.adfinternal.controller.state;

import oracle.adfinternal.controller.activity.RoutingState;

/**
 *  Control flow routing suspended for authentication before a protected activity
 *  (the routing state's next activity).
 */
public class SuspendedNavigationState
  extends SuspendedState
{
  private static final long serialVersionUID = 1L;

  /**
   *  Constructor
   *  @param routingState the routing state at the suspension
   *  @param requestState the request state at the suspension
   */
  public SuspendedNavigationState(
    RoutingState routingState,
    RequestState requestState)
  {
    super(routingState, requestState);
  }
}
