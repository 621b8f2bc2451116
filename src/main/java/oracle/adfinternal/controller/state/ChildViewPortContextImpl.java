package oracle.adfinternal.controller.state;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.internal.ParentActionEvent;
import oracle.adf.controller.internal.ViewInstanceFwk;
import oracle.adf.controller.internal.ViewPortContextFwk;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adf.controller.security.AuthorizationException;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.engine.ControlFlowEngine;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.diagnostic.DiagnosticValue;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 *  The implementation of the child viewPort context.
 */
@SuppressWarnings("deprecation")
public class ChildViewPortContextImpl
  extends ViewPortContextImpl
{
  private static final long serialVersionUID = 2L;

  private static final ADFLogger LOG = LogUtils.createADFLogger(ChildViewPortContextImpl.class);

  private ViewPortContextImpl          mParent;
  /**
   * Placeholder with a null activity and a null token. The first setViewActivityId compares
   * against it, so the first queued event has a null old view ID.
   */
  private ViewInstance                 mCurrentViewInstance = new ViewInstance(null, null);
  private LinkedList<ParentActionEvent> mParentActionEvents = new LinkedList<ParentActionEvent>();

  /**
   * Transient, so return values are not serialized. After deserialization this is null, the same
   * as after clearViewPortReturnValues.
   */
  private transient Map<String, Object> mViewPortReturnValues = null;

  /**
   *  Constructor
   *  @param adfcContext the ADFc context
   *  @param parent the parent viewPort context
   *  @param tokenGenerator an ID token generator
   *  @param viewPortId the unique ID of this viewPort
   */
  ChildViewPortContextImpl(
    AdfcContext         adfcContext,
    ViewPortContextImpl parent,
    TokenGenerator      tokenGenerator,
    String              viewPortId)
  {
    super(adfcContext, tokenGenerator, viewPortId);
    mParent = parent;
    // Registers itself with the parent during construction, after the base class has been
    // initialized.
    parent.addChildViewPort(this);
  }

  /**
   *  Savepoints are not supported for child view ports; logs a warning and returns null.
   *  @return null always
   */
  @Deprecated
  public String createSavePoint()
  {
    verifyState();
    LOG.warning("SAVEPOINT_CHILD_VIEW_PORT_UNSUPPORTED");
    return null;
  }

  /**
   *  Savepoints are not supported for child view ports; logs a warning and returns null.
   *  @param id ignored
   *  @param saveAttributes ignored
   *  @return null always
   */
  @Deprecated
  public String createSavePoint(
    String               id,
    SavePointAttributes  saveAttributes)
  {
    verifyState();
    LOG.warning("SAVEPOINT_CHILD_VIEW_PORT_UNSUPPORTED");
    return null;
  }

  /**
   *  Calls a child taskFlow through the control flow engine.
   *  @param adfcContext the ADFc context
   *  @param taskFlowId the ID of the taskFlow to invoke
   *  @param inputParameters the taskFlow's parameters
   *  @param dcFrame the currently active DC frame instance
   */
  public void invokeTaskFlow(
    AdfcContext   adfcContext,
    TaskFlowId    taskFlowId,
    Map<String,Object> inputParameters,
    DCFrame       dcFrame)
  {
    addDiagnosticInfo(DiagnosticValue.INITIAL_TASKFLOW, taskFlowId);
    
    // Runs after the diagnostic entry, so the requested taskFlow ID is recorded even when
    // verifyState fails.
    verifyState();

    ControlFlowEngine.getInstance().invokeTaskFlow(adfcContext, null, taskFlowId, inputParameters, dcFrame, false, false);
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public void redirect(
    AdfcContext adfcContext, 
    ActivityId  viewId)
  {
    verifyState();
    LOG.fine("ADFc: Redirect to a view ID is not supported for child view ports.");
    // No redirect is issued. The view is changed in place, which queues a navigation event only if
    // the view instance changes.
    setViewActivityId(adfcContext, viewId);
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public void queueRedirect(
    AdfcContext adfcContext,
    ActivityId  viewId)
  {
    verifyState();
    LOG.fine("ADFc: Redirect to a view ID is not supported for child view ports.");
    // As in redirect, the queued redirect becomes an immediate in-place view change.
    setViewActivityId(adfcContext, viewId);
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public void redirectToUrl(
    String url)
  {
    verifyState();
    // The URL is ignored apart from the log entry.
    LOG.fine("ADFc: Redirect to a URL is not supported for child view ports.");
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public ViewPortContextFwk getParentViewPort()
  {
    return mParent;
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public void setViewActivityId(
    AdfcContext adfcContext, 
    ActivityId  viewActivityId)
  {
    verifyState();
    String pageFlowToken = null;
    
    // The pageFlow token comes from the top of the pageFlow stack. With an empty stack the view
    // instance is recorded with a null token.
    if (getPageFlowStack().size() > 0)
    {
      PageFlowStackEntry stackEntry = getPageFlowStack().peek();
      pageFlowToken = stackEntry.getInstanceToken();
    }
    
    ViewInstance viewInstance = new ViewInstance(viewActivityId, pageFlowToken);
    // An event is queued only when the new instance differs from the current one. Setting an equal
    // view instance again does nothing.
    if (!viewInstance.equals(mCurrentViewInstance))
    {
      // Read the old view ID before the field is overwritten, because the navigation event needs
      // both the old and the new ID.
      ActivityId oldViewId = mCurrentViewInstance.getActivityId();
      // change the current viewInstance
      mCurrentViewInstance = viewInstance;

      // add a view navigation event to the queue
      queueNavigationEvent(adfcContext, oldViewId, viewActivityId);
    }
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public ActivityId getViewActivityId()
  {
    verifyState();
    return mCurrentViewInstance.getActivityId();
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public ActivityId getSubmittedActivityId(AdfcContext adfcContext)
  {
    verifyState();
    // For a child view port the submitted activity is always the current view activity.
    return getViewActivityId();
  }

  /**
   *  Bookmarkability does not apply to child view ports so this method does nothing.
   *  @param outstanding ignored
   */
  @Override
  public void setBookmarkRedirectOutstanding(
    boolean outstanding)
  {
    verifyState();
    // do nothing
  }

  /**
   *  Bookmarkability does not apply to child view ports so this method does nothing and always 
   *  returns false.
   *  @return false always
   */
  @Override
  public boolean isBookmarkRedirectOutstanding()
  {
    verifyState();
    return false;
  }

  /**
   *  Returns the root viewPort for this instance, as given by the parent viewPort.
   *  @return the root viewPort context
   */
  @Override
  public RootViewPortContextImpl getRootViewPortImpl()
  {
    // Delegates up the parent chain until a root viewPort answers.
    return mParent.getRootViewPortImpl();
  }

  /**
   *  Child view ports are never bookmarkable.
   *  @return false always
   */
  public boolean isViewBookmarkable()
  {
    verifyState();
    return false;
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public String getViewId()
  {
    verifyState();
    String viewId = null;
    ActivityId currentViewActivityId = getViewActivityId();
    if (currentViewActivityId != null)
    {
      viewId = currentViewActivityId.getViewId();
    }

    return viewId;
  }

  /**
   *  Returns the current view instance (view ID and pageFlow token at the time of view activation).
   *  @return the current view instance
   */
  public ViewInstanceFwk getCurrentViewInstance()
  {
    return mCurrentViewInstance;
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public void handleAuthorizationFailure(
    AuthorizationException authorizationFailure)
  {
    verifyState();
    
    // by default, just allow the exception to continue
    throw authorizationFailure;
  }

  /**
   *  Returns the same value as the parent.
   */
  @Override
  public String getWindowId()
  {
    return mParent.getWindowId();
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public Map<String, Object> getViewPortReturnValues()
  {
    return mViewPortReturnValues;
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public void setViewPortReturnValues(
    Map<String, Object> returnValues)
  {
    mViewPortReturnValues = returnValues;
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public void clearViewPortReturnValues()
  {
    mViewPortReturnValues = null;
  }

  /**
   *  Returns zero for child view ports.
   */
  @Override
  protected int getMaxSnapshots()
  {
    return 0;
  }

  @Override
  public void queueParentActionEvent(
    ParentActionEvent parentActionEvent)
  {
    mParentActionEvents.add(parentActionEvent);
  }

  @Override
  public List<ParentActionEvent> getParentActionEvents()
  {
    // Returns the live list, not a copy. Callers see later queued events until
    // clearParentActionEvents swaps in a new list.
    return mParentActionEvents;
  }

  @Override
  public void clearParentActionEvents()
  {
    if (mParentActionEvents.size() > 0)
    {
      // Replaces the list instead of clearing it, so a list already handed out by
      // getParentActionEvents keeps its events. An empty list is left in place.
      mParentActionEvents = new LinkedList<ParentActionEvent>();
    }
  }

  /**
   *  Setting the submitted view is not supported in this implementation.
   *  @param adfcContext the ADFc context
   *  @param viewId ignored
   */
  @Override
  public void setSubmittedActivityViewId(
    AdfcContext adfcContext,
    ActivityId  viewId)
  {
    // Always throws, whatever the arguments.
    throw new ControllerException(ExceptionKey.SUBMITTED_VIEW_SET_ON_REGION);
  }

}
