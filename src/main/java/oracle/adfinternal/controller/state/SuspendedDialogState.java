package oracle.adfinternal.controller.state;

import oracle.adfinternal.controller.activity.RoutingState;

/**
 *  The invocation of a task flow in a dialog, suspended for authentication.
 */
public class SuspendedDialogState
  extends SuspendedState
{
  private static final long serialVersionUID = 1L;

  /**
   *  Constructor
   *  @param routingState the routing state at the suspension
   *  @param requestState the request state at the suspension
   */
  public SuspendedDialogState(
    RoutingState routingState,
    RequestState requestState)
  {
    super(routingState, requestState);
  }
}
