package oracle.adfinternal.controller.state;

import java.util.Collections;
import java.util.List;

import oracle.adf.controller.internal.ParentActionEvent;
import oracle.adf.controller.internal.ViewPortContextFwk;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.ViewIdUtils;

/**
 *  The view port of a dialog window that shows a single view (not a task flow).  It runs in
 *  the task flows of the view port the dialog was opened from (its prototype), so the
 *  dialog's page flow scope is the one pushed for the dialog on the prototype's stack.
 */
public class SingleViewDialogViewPortImpl
  extends WindowViewPortContextImpl
{
  private static final long serialVersionUID = 1L;

  private static final ADFLogger LOG = LogUtils.createADFLogger(SingleViewDialogViewPortImpl.class);

  private final ViewPortContextImpl mPrototype;

  SingleViewDialogViewPortImpl(
    AdfcContext         adfcContext,
    TokenGenerator      tokenGenerator,
    ViewPortContextImpl prototype,
    String              windowId)
  {
    super(adfcContext, tokenGenerator, null, windowId);
    mPrototype = prototype;
    mDialogParentViewPortId = prototype.getViewPortId();
  }

  /**
   *  Returns the page flow stack of the view port the dialog was opened from.
   */
  @Override
  public PageFlowStack getPageFlowStack()
  {
    return mPrototype.getPageFlowStack();
  }

  @Override
  public ViewPortContextFwk getParentViewPort()
  {
    return null;
  }

  /**
   *  Returns the root view port of the window the dialog was opened from.
   */
  @Override
  public RootViewPortContextImpl getRootViewPortImpl()
  {
    return mPrototype.getRootViewPortImpl();
  }

  @Override
  public ActivityId getViewActivityId()
  {
    verifyState();
    PageFlowStackEntry entry = getPageFlowStack().peek();
    ActivityId viewActivityId =
      ViewIdUtils.viewIdToActivityId((entry == null) ? null : entry.getTaskFlowDefinitionId(), getViewId());
    return ViewIdUtils.isValidViewActivity(viewActivityId) ? viewActivityId : null;
  }

  @Override
  public void setViewActivityId(
    AdfcContext adfcContext,
    ActivityId  viewActivityId)
  {
    updateViewActivityId(adfcContext, viewActivityId, true);
  }

  @Override
  public void setSubmittedActivityViewId(
    AdfcContext adfcContext,
    ActivityId  viewActivityId)
  {
    updateViewActivityId(adfcContext, viewActivityId, false);
  }

  private void updateViewActivityId(
    AdfcContext adfcContext,
    ActivityId  viewActivityId,
    boolean     setJsfView)
  {
    verifyState();
    PageFlowStackEntry entry = getPageFlowStack().peek();
    ViewInstance viewInstance =
      new ViewInstance(viewActivityId, (entry == null) ? null : entry.getInstanceToken());
    ViewInstance previous = getLastSetViewInstance();
    if (viewInstance.equals(previous))
      return;

    setLastSetViewInstance(viewInstance);
    if (setJsfView && viewActivityId != null)
    {
      JsfInterface.getInstance().setRootViewId(viewActivityId.getViewId());
    }
    queueNavigationEvent(adfcContext, previous.getActivityId(), viewActivityId);
  }

  @Override
  public void redirect(
    AdfcContext adfcContext,
    ActivityId  viewActivityId)
  {
    verifyState();
    adfcContext.getRequestState().setURLEncodeRequired(true);
    JsfInterface.getInstance().redirectToViewId(viewActivityId.getViewId());
  }

  @Override
  public void queueRedirect(
    AdfcContext adfcContext,
    ActivityId  viewActivityId)
  {
    verifyState();
    setViewActivityId(adfcContext, viewActivityId);
    adfcContext.getRequestState().setQueuedRedirectViewActivity(viewActivityId);
  }

  @Override
  public void redirectToUrl(
    String url)
  {
    verifyState();
    JsfInterface.getInstance().redirectToUrl(url);
  }

  /**
   *  Bookmarks do not apply to dialogs, so this method does nothing.
   */
  @Override
  public void setBookmarkRedirectOutstanding(
    boolean outstanding)
  {
  }

  /**
   *  Bookmarks do not apply to dialogs.
   *  @return false always
   */
  @Override
  public boolean isBookmarkRedirectOutstanding()
  {
    return false;
  }

  /**
   *  A dialog window has no parent to pass the event to; logs and drops it.
   */
  @Override
  public void queueParentActionEvent(
    ParentActionEvent event)
  {
    LOG.warning("INVALID_ROOT_PARENT_ACTION", event.getOutcome());
  }

  @Override
  public List<ParentActionEvent> getParentActionEvents()
  {
    return Collections.emptyList();
  }

  @Override
  public void clearParentActionEvents()
  {
  }
}
