package oracle.adfinternal.controller.activity;

import oracle.adf.controller.internal.ParentActionEvent;
import oracle.adf.controller.internal.ViewPortContextFwk;
import oracle.adf.controller.metadata.model.ParentAction;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * The logic of parent action activities. A region's task flow uses one to
 * make the page around the region navigate: the parent outcome is queued as
 * a ParentActionEvent on the region's view port, for its parent view port;
 * the root outcome is queued on the outermost region's view port, whose
 * parent is the root view port. Routing then continues in the region with
 * the activity's own outcome, if it has one.
 */
public class ParentActionActivityLogic extends ActivityLogicImpl
{
  @Override
  public void execute(AdfcContext adfcContext, RoutingState routingState,
                      Object metadata)
  {
    ParentAction parentAction = (ParentAction)metadata;
    checkReadPermission(routingState);

    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    String parentOutcome = parentAction.getParentOutcome();
    if (parentOutcome != null)
    {
      // Delivered to the parent of the current view port.  The root view
      // port has no parent and refuses the event.
      if (LOG.isFine())
      {
        LOG.fine(String.format("ADFc: queuing parent outcome '%s' on view port %s",
                               parentOutcome, viewPort.getViewPortId()));
      }
      viewPort.queueParentActionEvent(new ParentActionEvent(parentOutcome));
    }
    else
    {
      // Delivered to the root view port: queue it on the view port whose
      // parent is the root.
      ViewPortContextImpl outermost = viewPort;
      ViewPortContextFwk parent = outermost.getParentViewPort();
      while (parent != null && !((ViewPortContextImpl)parent).isRootViewPort())
      {
        outermost = (ViewPortContextImpl)parent;
        parent = outermost.getParentViewPort();
      }
      String rootOutcome = parentAction.getRootOutcome();
      if (LOG.isFine())
      {
        LOG.fine(String.format("ADFc: queuing root outcome '%s' on view port %s",
                               rootOutcome, outermost.getViewPortId()));
      }
      outermost.queueParentActionEvent(new ParentActionEvent(rootOutcome));
    }

    // Continue in the current view port with the activity's own outcome
    String outcome = parentAction.getOutcome();
    routingState.setCurrentFromAction(null);
    routingState.setCurrentOutcome(outcome);
    if (outcome == null)
    {
      routingState.setRoutingComplete(true);
    }
  }

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(ParentActionActivityLogic.class);
}
