package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.faces.context.FacesContext;

import oracle.adf.controller.TaskFlowContext;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.internal.ParentActionEvent;
import oracle.adf.controller.internal.ViewPortContextFwk;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.security.AuthorizationException;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.diagnostic.DiagnosticValue;
import oracle.adfinternal.controller.util.diagnostic.LoggingHashMap;
import oracle.adfinternal.controller.util.model.AdfmInterface;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 *  Base of the controller's view ports.  A view port shows one view at a time and runs a
 *  stack of task flows (its page flow stack); it has a view scope, may hold child view ports
 *  (regions), and keeps the state instance that the client's state token refers to.
 */
public abstract class ViewPortContextImpl
  extends ViewPortContextFwk
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static final ADFLogger LOG = LogUtils.createADFLogger(ViewPortContextImpl.class);

  private final String                mViewPortId;
  private final TokenGenerator        mTokenGenerator;
  private final PageFlowStack         mPageFlowStack;
  private final Collection<String>    mChildViewPortIds = new LinkedHashSet<String>();
  private StateInstance               mCurrentStateInstance;
  private String                      mViewScopeKey;
  private ActivityId                  mFinalActivityId;
  private DialogRequest               mDialogRequest;
  private boolean                     mReleased = false;

  // set when a state token of this view port comes back from the client
  boolean                             mViewDisplayed = false;

  private transient Exception             mException;
  private transient Map<String, String>   mDiagInfo;
  private transient List<ActivityId[]>    mNavigationEvents;
  private transient Map<String, Object>   mViewPortReturnValues;

  /**
   *  Constructor; registers the view port with the controller state.
   *  @param adfcContext the ADFc context
   *  @param tokenGenerator the session's token generator
   *  @param viewPortId the id of the view port, or null to make a new one
   */
  protected ViewPortContextImpl(
    AdfcContext    adfcContext,
    TokenGenerator tokenGenerator,
    String         viewPortId)
  {
    mTokenGenerator = tokenGenerator;
    mViewPortId = (viewPortId != null) ? viewPortId : tokenGenerator.getNext();
    mPageFlowStack = new PageFlowStack(this, tokenGenerator);
    adfcContext.getControllerState().registerViewPort(this);
  }

  /**
   *  Returns the id of this view port.
   *  @return view port id
   */
  public String getViewPortId()
  {
    return mViewPortId;
  }

  /** @return the id of the browser window this view port is shown in */
  public abstract String getWindowId();

  /** @return the JSF view id shown by this view port */
  public abstract String getViewId();

  /** @return the view activity shown by this view port, or null */
  public abstract ActivityId getViewActivityId();

  /**
   *  Sets the view activity shown by this view port.
   *  @param adfcContext the ADFc context
   *  @param viewActivityId the view activity
   */
  public abstract void setViewActivityId(AdfcContext adfcContext, ActivityId viewActivityId);

  /**
   *  Returns the view activity the current request was submitted from.
   *  @param adfcContext the ADFc context
   *  @return activity id
   */
  public abstract ActivityId getSubmittedActivityId(AdfcContext adfcContext);

  /**
   *  Sets the submitted view activity without changing the shown view.
   *  @param adfcContext the ADFc context
   *  @param viewActivityId the view activity
   */
  public abstract void setSubmittedActivityViewId(AdfcContext adfcContext, ActivityId viewActivityId);

  /**
   *  Redirects to the given view activity now.
   *  @param adfcContext the ADFc context
   *  @param viewActivityId the view activity
   */
  public abstract void redirect(AdfcContext adfcContext, ActivityId viewActivityId);

  /**
   *  Sets the view activity and queues a redirect to it.
   *  @param adfcContext the ADFc context
   *  @param viewActivityId the view activity
   */
  public abstract void queueRedirect(AdfcContext adfcContext, ActivityId viewActivityId);

  /**
   *  Redirects to a URL.
   *  @param url the URL
   */
  public abstract void redirectToUrl(String url);

  /** @return the parent view port, or null for a window's view port */
  public abstract ViewPortContextFwk getParentViewPort();

  /** @param outstanding true if a bookmark redirect is outstanding */
  public abstract void setBookmarkRedirectOutstanding(boolean outstanding);

  /** @return true if a bookmark redirect is outstanding */
  public abstract boolean isBookmarkRedirectOutstanding();

  /** @return the root view port of the window this view port belongs to */
  public abstract RootViewPortContextImpl getRootViewPortImpl();

  /** @return how many in-memory save points this view port keeps */
  protected abstract int getMaxSnapshots();

  /** @param event a parent action event to queue */
  public abstract void queueParentActionEvent(ParentActionEvent event);

  /** @return the queued parent action events */
  public abstract List<ParentActionEvent> getParentActionEvents();

  /** Clears the queued parent action events. */
  public abstract void clearParentActionEvents();

  /**
   *  Returns the page flow stack of this view port.
   *  @return page flow stack
   */
  public PageFlowStack getPageFlowStack()
  {
    return mPageFlowStack;
  }

  /**
   *  Returns the current page flow scope of this view port.
   *  @param adfcContext the ADFc context
   *  @return the page flow scope, or null if no task flow runs
   */
  public Map<String, Object> getPageFlowScopeMap(
    AdfcContext adfcContext)
  {
    PageFlowStackEntry entry = getPageFlowStack().peek();
    return (entry == null) ? null : entry.getPageFlowScope(adfcContext);
  }

  /**
   *  Returns the view scope of this view port, creating it if needed.
   *  @param adfcContext the ADFc context
   *  @return view scope
   */
  public ViewScope getViewScope(
    AdfcContext adfcContext)
  {
    SessionBasedScopes scopes = adfcContext.getSessionBasedScopes();
    ViewScope viewScope = (ViewScope)scopes.getScope(mViewScopeKey);
    if (viewScope == null)
    {
      viewScope = new ViewScope(mTokenGenerator, mViewPortId);
      scopes.addScope(viewScope);
      mViewScopeKey = viewScope.getSessionKey();
    }
    return viewScope;
  }

  ViewScope findViewScope(
    AdfcContext adfcContext)
  {
    return (ViewScope)adfcContext.getSessionBasedScopes().getScope(mViewScopeKey);
  }

  /**
   *  Returns the task flow running on top of this view port's page flow stack.
   *  @return task flow context
   */
  public TaskFlowContext getTaskFlowContext()
  {
    return new TaskFlowContextImpl(this, getPageFlowStack().peek());
  }

  /**
   *  Returns true if this is the root view port of a window.
   *  @return true for a root view port
   */
  public boolean isRootViewPort()
  {
    return getRootViewPortImpl() == this;
  }

  /**
   *  Returns true if this view port shows a dialog.
   *  @return false; window view ports that show dialogs say otherwise
   */
  public boolean isDialogViewPort()
  {
    return false;
  }

  /**
   *  Returns the pending request to show a task flow in a dialog.
   *  @return dialog request, or null
   */
  public DialogRequest getDialogRequest()
  {
    return mDialogRequest;
  }

  /**
   *  Sets the pending request to show a task flow in a dialog.
   *  @param dialogRequest the dialog request, or null when it is handled
   */
  public void setDialogRequest(
    DialogRequest dialogRequest)
  {
    mDialogRequest = dialogRequest;
  }

  /**
   *  Returns true if the data bound in this view port has uncommitted changes.
   *  @return data dirty
   */
  public boolean isDataDirty()
  {
    return AdfmInterface.getInstance().isDirtyDataInBindingHierarchy();
  }

  /**
   *  Returns true if a task flow of this view port runs in a data control frame of its own.
   *  @return true if there are isolated frames
   */
  public boolean hasIsolatedDCFrames()
  {
    PageFlowStack stack = getPageFlowStack();
    // the bottom entry always holds the view port's own frame
    for (int i = 1; i < stack.size(); i++)
    {
      if (stack.getEntry(i).isDCFrameCreated())
        return true;
    }
    return false;
  }

  /**
   *  Returns true if this view port can run activities of the given type.  Save points
   *  cover root view ports only, so only they run save point restore activities.
   *  @param activityType the activity type
   *  @return true if supported
   */
  public boolean isActivityTypeSupported(
    String activityType)
  {
    return isRootViewPort() || !"save-point-restore".equals(activityType);
  }

  /**
   *  Stores the exception being handled in this view port, for the exception view.
   *  @param exception the exception
   */
  public void setException(
    Exception exception)
  {
    mException = exception;
  }

  /**
   *  Records the last activity run in this view port.
   *  @param activityId the activity
   */
  public void setFinalActivityId(
    ActivityId activityId)
  {
    mFinalActivityId = activityId;
  }

  /**
   *  Returns true if a view was reached in the task flow on top of the stack.
   *  @return view reached
   */
  public boolean isViewReachedInPageFlow()
  {
    PageFlowStackEntry entry = getPageFlowStack().peek();
    return (entry != null) && entry.isViewReached();
  }

  /**
   *  Records whether a view was reached in the task flow on top of the stack.
   *  @param reached view reached
   */
  public void setViewReachedInPageFlow(
    boolean reached)
  {
    PageFlowStackEntry entry = getPageFlowStack().peek();
    if (entry != null)
    {
      entry.setViewReached(reached);
    }
  }

  /**
   *  Returns true if a page of this view port has been shown to the user (a state token of
   *  this view port came back from the client).
   *  @return view displayed
   */
  public boolean hasViewBeenDisplayed()
  {
    return mViewDisplayed;
  }

  /**
   *  Returns the physical URI of a view id, as the JSF view handler derives it.
   *  @param viewId the view id
   *  @return the physical URI
   */
  public String getPhysicalURI(
    String viewId)
  {
    FacesContext facesContext = FacesContext.getCurrentInstance();
    if (facesContext == null || viewId == null)
      return viewId;

    String physical = facesContext.getApplication().getViewHandler().deriveViewId(facesContext, viewId);
    return (physical != null) ? physical : viewId;
  }

  /**
   *  Pushes a called task flow on the page flow stack.
   *  @param adfcContext the ADFc context
   *  @param taskFlowId the called task flow
   *  @param taskFlowDefinition its definition (null for a remote task flow)
   *  @param taskFlowCallActivityId the calling task flow call activity, or null
   *  @param taskFlowCall the calling task flow call, or null
   *  @param returnUrl the URL to return to for a task flow invoked by URL, or null
   */
  public void pushTaskFlow(
    AdfcContext        adfcContext,
    TaskFlowId         taskFlowId,
    TaskFlowDefinition taskFlowDefinition,
    ActivityId         taskFlowCallActivityId,
    TaskFlowCall       taskFlowCall,
    String             returnUrl)
  {
    verifyState();
    getPageFlowStack().push(adfcContext, taskFlowId, taskFlowCallActivityId, taskFlowCall, returnUrl);
  }

  /**
   *  Pops the returning task flow off the page flow stack, releasing its page flow scopes.
   *  @param adfcContext the ADFc context
   *  @param outcome the return outcome
   *  @param reentryAllowed whether the outcome allows reentry
   */
  public void popTaskFlow(
    AdfcContext adfcContext,
    String      outcome,
    boolean     reentryAllowed)
  {
    verifyState();
    PageFlowStackEntry entry = getPageFlowStack().pop(adfcContext);
    if (LOG.isFine() && entry != null)
    {
      LOG.fine(String.format("ADFc: task flow %s returned with outcome '%s', reentry allowed=%s",
                             entry.getTaskFlowDefinitionId(), outcome, reentryAllowed));
    }
  }

  /**
   *  Returns the return values of the task flow this view port ran, if it has returned.
   *  @return return values, or null
   */
  public Map<String, Object> getViewPortReturnValues()
  {
    return mViewPortReturnValues;
  }

  /**
   *  Sets the return values of the task flow this view port ran.
   *  @param returnValues the return values
   */
  public void setViewPortReturnValues(
    Map<String, Object> returnValues)
  {
    mViewPortReturnValues = returnValues;
  }

  /**
   *  Clears the return values.
   */
  public void clearViewPortReturnValues()
  {
    mViewPortReturnValues = null;
  }

  /**
   *  Handles a failed authorization in this view port; by default the exception goes on.
   *  @param authorizationFailure the failure
   */
  public void handleAuthorizationFailure(
    AuthorizationException authorizationFailure)
  {
    throw authorizationFailure;
  }

  /**
   *  Returns the ids of the child view ports (regions) of this view port.
   *  @return view port ids
   */
  public Collection<String> getChildViewPortIds()
  {
    synchronized (mChildViewPortIds)
    {
      return new ArrayList<String>(mChildViewPortIds);
    }
  }

  void addChildViewPort(
    ViewPortContextImpl child)
  {
    synchronized (mChildViewPortIds)
    {
      mChildViewPortIds.add(child.getViewPortId());
    }
  }

  /**
   *  Returns the state instance the client is given for this view port.
   *  @param adfcContext the ADFc context
   *  @return state instance
   */
  public StateInstance getCurrentStateInstance(
    AdfcContext adfcContext)
  {
    return mCurrentStateInstance;
  }

  /**
   *  Sets the current state instance; if this is the request's current view port, it also
   *  becomes the request's current state instance.
   *  @param adfcContext the ADFc context
   *  @param stateInstance the state instance
   */
  public void setCurrentStateInstance(
    AdfcContext   adfcContext,
    StateInstance stateInstance)
  {
    mCurrentStateInstance = stateInstance;
    RequestState requestState = adfcContext.getRequestState();
    if (requestState.getCurrentViewPortContext() == this)
    {
      requestState.setCurrentStateInstance(stateInstance);
    }
  }

  /**
   *  Called when this view port becomes the request's current view port: its root view port
   *  becomes the request's current root view port.
   *  @param adfcContext the ADFc context
   */
  public void makeCurrent(
    AdfcContext adfcContext)
  {
    adfcContext.getRequestState().setCurrentRootViewPortContext(getRootViewPortImpl());
  }

  /**
   *  Returns the diagnostic values recorded for this view port.
   *  @return diagnostic values by name
   */
  public Map<String, String> getDiagInfo()
  {
    if (mDiagInfo == null)
    {
      mDiagInfo = new LoggingHashMap<String, String>();
    }
    return mDiagInfo;
  }

  /**
   *  Records a diagnostic value for this view port.
   *  @param key the kind of value
   *  @param value the value
   */
  protected void addDiagnosticInfo(
    DiagnosticValue key,
    Object          value)
  {
    getDiagInfo().put(key.toString(), String.valueOf(value));
  }

  /**
   *  Describes this view port, its task flows and its child view ports.
   *  @param adfcContext the ADFc context
   *  @param indent the indentation level
   *  @return the description
   */
  public StringBuilder dumpStructure(
    AdfcContext adfcContext,
    int         indent)
  {
    String pad = "  ".repeat(indent);
    String nl = System.lineSeparator();
    StringBuilder sb = new StringBuilder();
    sb.append(pad).append(getClass().getSimpleName()).append(" id=").append(mViewPortId);
    sb.append(", windowId=").append(getWindowId());
    sb.append(", viewActivity=").append(getViewActivityId());
    sb.append(", finalActivity=").append(mFinalActivityId).append(nl);
    if (mException != null)
    {
      sb.append(pad).append("  exception: ").append(mException).append(nl);
    }
    for (PageFlowStackEntry entry : getPageFlowStack().toArray(new PageFlowStackEntry[0]))
    {
      TaskFlowId taskFlowId = entry.getTaskFlowDefinitionId();
      sb.append(pad).append("  task flow ").append(taskFlowId == null ? "<unbounded>" : taskFlowId.toString());
      sb.append(" [instance=").append(entry.getInstanceToken());
      sb.append(", status=").append(entry.getTaskFlowStatus());
      sb.append(", viewReached=").append(entry.isViewReached()).append("]").append(nl);
    }
    for (Map.Entry<String, String> info : getDiagInfo().entrySet())
    {
      sb.append(pad).append("  ").append(info.getKey()).append(": ").append(info.getValue()).append(nl);
    }
    ControllerState state = adfcContext.getControllerState();
    for (String childId : getChildViewPortIds())
    {
      ViewPortContextImpl child = state.getViewPort(childId);
      if (child != null)
      {
        sb.append(child.dumpStructure(adfcContext, indent + 1));
      }
    }
    return sb;
  }

  /**
   *  Checks that this view port has not been released.
   */
  protected void verifyState()
  {
    if (mReleased)
    {
      throw new IllegalStateException("ADFc: view port '" + mViewPortId + "' has been released.");
    }
  }

  /**
   *  Records a navigation from one view activity to another.  When the shown view changes,
   *  the view scope of the previous view is released, so the new view starts with an empty
   *  one.  The navigation is queued for {@link #deliverNavigationEvents}.
   *  @param adfcContext the ADFc context
   *  @param fromViewActivityId the previous view activity, may be null
   *  @param toViewActivityId the new view activity, may be null
   */
  protected void queueNavigationEvent(
    AdfcContext adfcContext,
    ActivityId  fromViewActivityId,
    ActivityId  toViewActivityId)
  {
    String fromViewId = (fromViewActivityId == null) ? null : fromViewActivityId.getViewId();
    String toViewId = (toViewActivityId == null) ? null : toViewActivityId.getViewId();
    boolean viewChanged = (fromViewId == null) ? (toViewId != null) : !fromViewId.equals(toViewId);
    if (viewChanged && mViewScopeKey != null)
    {
      adfcContext.getSessionBasedScopes().removeScope(mViewScopeKey, true);
      mViewScopeKey = null;
    }

    if (mNavigationEvents == null)
    {
      mNavigationEvents = new ArrayList<ActivityId[]>();
    }
    mNavigationEvents.add(new ActivityId[] { fromViewActivityId, toViewActivityId });
  }

  /**
   *  Delivers (logs) and clears the navigations queued in this view port and its child
   *  view ports during the request.
   *  @param adfcContext the ADFc context
   */
  public void deliverNavigationEvents(
    AdfcContext adfcContext)
  {
    if (mNavigationEvents != null)
    {
      for (ActivityId[] event : mNavigationEvents)
      {
        if (LOG.isFine())
        {
          LOG.fine(String.format("ADFc: navigation in view port %s from %s to %s",
                                 mViewPortId, event[0], event[1]));
        }
      }
      mNavigationEvents.clear();
    }

    ControllerState state = adfcContext.getControllerState();
    for (String childId : getChildViewPortIds())
    {
      ViewPortContextImpl child = state.getViewPort(childId);
      if (child != null)
      {
        child.deliverNavigationEvents(adfcContext);
      }
    }
  }

  /**
   *  Releases this view port: its child view ports, its task flows with their page flow
   *  scopes, state instances and data control frames, and its view scope.
   *  @param adfcContext the ADFc context
   */
  public void release(
    AdfcContext adfcContext)
  {
    if (mReleased)
      return;

    if (LOG.isFine())
    {
      LOG.fine("ADFc: releasing view port " + mViewPortId);
    }

    ControllerState state = adfcContext.getControllerState();
    for (String childId : getChildViewPortIds())
    {
      ViewPortContextImpl child = state.getViewPort(childId);
      if (child != null)
      {
        child.release(adfcContext);
      }
    }

    PageFlowStack stack = mPageFlowStack;
    while (stack.size() > 0)
    {
      PageFlowStackEntry entry = stack.pop(adfcContext);
      DCFrame frame = entry.getDCFrame();
      if (entry.isDCFrameCreated() && frame != null)
      {
        state.queueDCFrameRelease(adfcContext, frame.getName());
      }
    }

    if (mViewScopeKey != null)
    {
      adfcContext.getSessionBasedScopes().removeScope(mViewScopeKey, true);
      mViewScopeKey = null;
    }

    state.unregisterViewPort(this);
    mReleased = true;
  }

  /**
   *  The task flow on top of a view port's page flow stack.
   */
  private static class TaskFlowContextImpl
    extends TaskFlowContext
  {
    private final ViewPortContextImpl mViewPort;
    private final PageFlowStackEntry  mEntry;

    TaskFlowContextImpl(
      ViewPortContextImpl viewPort,
      PageFlowStackEntry  entry)
    {
      mViewPort = viewPort;
      mEntry = entry;
    }

    @Override
    public TaskFlowId getTaskFlowId()
    {
      return (mEntry == null) ? null : mEntry.getTaskFlowDefinitionId();
    }

    @Override
    public boolean isDataDirty()
    {
      // only a task flow with a frame of its own holds changes of its own
      return (mEntry != null) && mEntry.isDCFrameCreated() && mViewPort.isDataDirty();
    }
  }
}
