package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.faces.context.ExternalContext;

import oracle.adf.controller.ControllerContext;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.view.rich.event.WindowCloseEvent;
import oracle.adf.view.rich.event.WindowCloseListener;
import oracle.adfinternal.controller.savepoint.SavePointManagerImpl;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.ViewIdUtils;
import oracle.adfinternal.controller.util.model.AdfmInterface;

/**
 *  The controller state of a session, kept in the session map: the view ports by id, the
 *  state instances by state token, the token generator, the view ports waiting to be
 *  released and the window close listeners.  {@link #initializeRequest} ties a request to
 *  its view port: the one named by the state token (request parameter
 *  <code>_adf.ctrl-state</code>), else the root view port of the request's window, else a
 *  new root view port.
 */
public class ControllerState
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static final ADFLogger LOG = LogUtils.createADFLogger(ControllerState.class);

  private static final String SESSION_KEY = "oracle.adfinternal.controller.state.ControllerState";

  private final Map<String, ViewPortContextImpl> mViewPorts = new ConcurrentHashMap<String, ViewPortContextImpl>();
  private final Map<String, StateInstance> mStateInstances = new ConcurrentHashMap<String, StateInstance>();
  private final TokenGenerator mTokenGenerator = new TokenGenerator();
  private final SerializationMode mSerializationMode = SerializationMode.CHECK;
  private final List<String> mViewPortReleaseQueue = new LinkedList<String>();
  private boolean mDetectChangesCalledOnLastRequest = false;

  private transient List<WindowCloseListener> mWindowCloseListeners;

  private ControllerState()
  {
  }

  /**
   *  Returns the controller state of the current session, creating it if needed.
   *  @return controller state
   */
  public static ControllerState getInstance()
  {
    Map<String, Object> sessionMap = JsfInterface.getInstance().getSessionMap();
    ControllerState state = (ControllerState)sessionMap.get(SESSION_KEY);
    if (state == null)
    {
      synchronized (ControllerState.class)
      {
        state = (ControllerState)sessionMap.get(SESSION_KEY);
        if (state == null)
        {
          state = new ControllerState();
          sessionMap.put(SESSION_KEY, state);
        }
      }
    }
    return state;
  }

  /**
   *  Returns true if the current session holds a controller state.
   *  @return present in session
   */
  public static boolean isPresentInSession()
  {
    return JsfInterface.getInstance().getSessionMap().get(SESSION_KEY) != null;
  }

  /**
   *  Sets up the controller for the request, once per request: the ADFc context and the
   *  request's current view port and root view port, whose request lock the request takes.
   *  @param extContext the external context of the request
   */
  public static void initializeRequest(
    ExternalContext extContext)
  {
    AdfcContext.initialize(extContext);
    AdfcContext adfcContext = AdfcContext.getCurrentInstance(extContext);
    RequestState requestState = adfcContext.getRequestState();
    if (requestState.getCurrentRootViewPortContext() != null)
      return;

    ControllerState state = adfcContext.getControllerState();
    requestState.setDetectChangesAPICalledOnLastRequest(state.mDetectChangesCalledOnLastRequest);
    requestState.setServletPath(extContext.getRequestServletPath());

    ViewPortContextImpl viewPort =
      state.findSubmittedViewPort(adfcContext, extContext.getRequestParameterMap().get(StateManager.STATE_TOKEN));
    if (viewPort == null)
    {
      viewPort = state.findWindowViewPort(AdfvInterface.getInstance().getCurrentWindowId());
    }
    if (viewPort == null)
    {
      viewPort = new RootViewPortContextImpl(adfcContext, state.mTokenGenerator);
      requestState.setInitialRequest(true);
    }
    state.setCurrentViewPort(adfcContext, viewPort.getViewPortId());

    RootViewPortContextImpl locked =
      requestState.getCurrentRootViewPortContext().lockViewPortRequestLock(adfcContext);
    if (locked != null)
    {
      requestState.setLockedViewPort(locked);
    }
    else
    {
      requestState.setRequestLockFailed(true);
    }
  }

  // The window view port of the submitted state token (regions submit through their root).
  private ViewPortContextImpl findSubmittedViewPort(
    AdfcContext adfcContext,
    String      stateToken)
  {
    if (stateToken == null)
      return null;

    RequestState requestState = adfcContext.getRequestState();
    requestState.setSubmittedStateId(stateToken);
    StateInstance stateInstance = getStateInstance(stateToken);
    ViewPortContextImpl viewPort =
      (stateInstance == null) ? null : getViewPort(stateInstance.getCurrentViewPortContextId());
    if (viewPort == null)
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: no state for the submitted state token " + stateToken);
      }
      requestState.setStateTokenInvalid(true);
      return null;
    }

    requestState.setSubmittedViewPortId(viewPort.getViewPortId());
    viewPort.mViewDisplayed = true;
    return (viewPort instanceof WindowViewPortContextImpl) ? viewPort : viewPort.getRootViewPortImpl();
  }

  private ViewPortContextImpl findWindowViewPort(
    String windowId)
  {
    if (windowId == null)
      return null;

    for (ViewPortContextImpl viewPort : mViewPorts.values())
    {
      if (viewPort instanceof RootViewPortContextImpl && windowId.equals(viewPort.getWindowId()))
        return viewPort;
    }
    return null;
  }

  /**
   *  Ends the request: releases the view ports and data control frames queued for release,
   *  delivers the navigations of the request's view ports and releases the request lock.
   *  @param adfcContext the ADFc context
   */
  void releaseRequest(
    AdfcContext adfcContext)
  {
    RequestState requestState = adfcContext.getRequestState();
    mDetectChangesCalledOnLastRequest = requestState.wasDetectChangesAPICalled();
    try
    {
      List<String> releaseIds;
      synchronized (mViewPortReleaseQueue)
      {
        releaseIds = new ArrayList<String>(mViewPortReleaseQueue);
        mViewPortReleaseQueue.clear();
      }
      for (String id : releaseIds)
      {
        ViewPortContextImpl viewPort = getViewPort(id);
        if (viewPort != null)
        {
          viewPort.release(adfcContext);
        }
      }

      // navigations not delivered during the request are delivered now
      ViewPortContextImpl current = requestState.getCurrentViewPortContext();
      if (current != null && mViewPorts.containsKey(current.getViewPortId()))
      {
        current.deliverNavigationEvents(adfcContext);
      }
      RootViewPortContextImpl root = requestState.getCurrentRootViewPortContext();
      if (root != null && mViewPorts.containsKey(root.getViewPortId()))
      {
        root.deliverNavigationEvents(adfcContext);
        root.processDCFrameReleaseQueue(adfcContext);
      }
    }
    finally
    {
      RootViewPortContextImpl locked = requestState.getLockedViewPort();
      if (locked != null)
      {
        locked.unlockViewPortRequestLock(requestState.getRequestNumber());
        requestState.setLockedViewPort(null);
      }
    }
  }

  /**
   *  Returns the current view port of the current request.
   *  @return view port, or null
   */
  public ViewPortContextImpl getCurrentViewPort()
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    return (adfcContext == null) ? null : adfcContext.getCurrentViewPort();
  }

  /**
   *  Returns the current root view port of the current request.
   *  @return root view port, or null
   */
  public RootViewPortContextImpl getCurrentRootViewPort()
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    return (adfcContext == null) ? null : adfcContext.getCurrentRootViewPort();
  }

  /**
   *  Returns the view port with the given id.
   *  @param viewPortId the id
   *  @return view port, or null
   */
  public ViewPortContextImpl getViewPort(
    String viewPortId)
  {
    return (viewPortId == null) ? null : mViewPorts.get(viewPortId);
  }

  void registerViewPort(
    ViewPortContextImpl viewPort)
  {
    mViewPorts.put(viewPort.getViewPortId(), viewPort);
  }

  void unregisterViewPort(
    ViewPortContextImpl viewPort)
  {
    mViewPorts.remove(viewPort.getViewPortId());
  }

  /**
   *  Makes the given view port the request's current view port (and its root view port the
   *  current root view port).
   *  @param adfcContext the ADFc context
   *  @param viewPortId the id of the view port
   */
  public void setCurrentViewPort(
    AdfcContext adfcContext,
    String      viewPortId)
  {
    adfcContext.getRequestState().setCurrentViewPortContext(adfcContext, getViewPort(viewPortId));
  }

  /**
   *  Records the view the current view port's request was submitted from, and its view
   *  activity.
   *  @param adfcContext the ADFc context
   *  @param viewId the submitted view id
   */
  public void setSubmittedViewId(
    AdfcContext adfcContext,
    String      viewId)
  {
    RequestState requestState = adfcContext.getRequestState();
    requestState.setSubmittedViewId(viewId);

    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    ActivityId activityId = null;
    if (viewPort != null && viewId != null)
    {
      // the view belongs to the nearest task flow that is unbounded or has reached a view
      TaskFlowId taskFlowId = null;
      PageFlowStackEntry[] entries = viewPort.getPageFlowStack().toArray(new PageFlowStackEntry[0]);
      for (int i = entries.length - 1; i >= 0; i--)
      {
        if (entries[i].isAdfPageFlow() || entries[i].isViewReached())
        {
          taskFlowId = entries[i].getTaskFlowDefinitionId();
          break;
        }
      }
      activityId = ViewIdUtils.viewIdToActivityId(taskFlowId, viewId);
      if (!ViewIdUtils.isValidViewActivity(activityId))
      {
        activityId = null;
      }
    }
    requestState.setSubmittedActivityId(activityId);
  }

  /**
   *  Returns true if the current view port runs the unbounded task flow.
   *  @param adfcContext the ADFc context
   *  @return in the unbounded task flow
   */
  public boolean inAdfPageFlow(
    AdfcContext adfcContext)
  {
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    PageFlowStackEntry entry = (viewPort == null) ? null : viewPort.getPageFlowStack().peek();
    return (entry != null) && entry.isAdfPageFlow();
  }

  /**
   *  Returns the state instance of a state token.
   *  @param stateToken the state token
   *  @return state instance, or null
   */
  public StateInstance getStateInstance(
    String stateToken)
  {
    return (stateToken == null) ? null : mStateInstances.get(stateToken);
  }

  /**
   *  Makes and registers a new state instance.
   *  @param viewPortId the view port
   *  @param pageFlowToken the instance token of the page flow stack entry
   *  @param pageFlowScopeId the instance id of the page flow scope
   *  @return the state instance
   */
  public StateInstance newStateInstance(
    String viewPortId,
    String pageFlowToken,
    String pageFlowScopeId)
  {
    StateInstance stateInstance =
      new StateInstance(mTokenGenerator.getNext(), viewPortId, pageFlowToken, pageFlowScopeId);
    mStateInstances.put(stateInstance.getInstanceId(), stateInstance);
    return stateInstance;
  }

  /**
   *  Discards a state instance; its state token is no longer valid.
   *  @param stateInstance the state instance
   */
  public void removeStateInstance(
    StateInstance stateInstance)
  {
    if (stateInstance != null)
    {
      mStateInstances.remove(stateInstance.getInstanceId());
    }
  }

  /**
   *  Queues a view port to be released when the request ends.
   *  @param viewPort the view port
   */
  public void queueViewPortRelease(
    ViewPortContextImpl viewPort)
  {
    if (viewPort != null)
    {
      synchronized (mViewPortReleaseQueue)
      {
        mViewPortReleaseQueue.add(viewPort.getViewPortId());
      }
    }
  }

  /**
   *  Queues a data control frame to be released by the current root view port.
   *  @param adfcContext the ADFc context
   *  @param frameName the name of the frame
   */
  public void queueDCFrameRelease(
    AdfcContext adfcContext,
    String      frameName)
  {
    RootViewPortContextImpl root = adfcContext.getCurrentRootViewPort();
    if (root == null)
    {
      AdfmInterface.getInstance().releaseDCFrame(adfcContext, frameName);
      return;
    }
    List<String> queue = root.getDCFrameReleaseQueue();
    synchronized (queue)
    {
      queue.add(frameName);
    }
  }

  /**
   *  Returns the session's token generator.
   *  @return token generator
   */
  public TokenGenerator getTokenGenerator()
  {
    return mTokenGenerator;
  }

  /**
   *  Returns how session-based scopes check their values when serialized.
   *  @return serialization mode
   */
  public SerializationMode getSerializationMode()
  {
    return mSerializationMode;
  }

  /**
   *  Returns the application's save point manager.
   *  @return save point manager
   */
  public SavePointManagerImpl getSavePointManager()
  {
    return (SavePointManagerImpl)ControllerContext.getInstance().getSavePointManager();
  }

  /**
   *  Makes the state a save point holds the request's current state.  The request's root
   *  view port is released; the saved root view port joins this session with its page flow
   *  scopes (and their state instances) and view scopes, and becomes the current view port of
   *  the request's window, showing the view it showed.
   *  @param adfcContext the ADFc context
   *  @param saveState the deserialized save state
   */
  public void restoreSaveState(
    AdfcContext           adfcContext,
    RootViewPortSaveState saveState)
  {
    // released first: when the save point was made in this window, the ids are the same
    RootViewPortContextImpl replaced = adfcContext.getCurrentRootViewPort();
    if (replaced != null)
    {
      replaced.release(adfcContext);
    }

    SessionBasedScopes scopes = adfcContext.getSessionBasedScopes();
    for (PageFlowScope scope : saveState.getPageFlowScopes())
    {
      scopes.addScope(scope);
      StateInstance stateInstance = scope.getStateInstance();
      if (stateInstance != null)
      {
        mStateInstances.put(stateInstance.getInstanceId(), stateInstance);
      }
    }
    for (ViewScope scope : saveState.getViewScopes())
    {
      scopes.addScope(scope);
    }

    RootViewPortContextImpl rootViewPort = saveState.getRootViewPort();
    rootViewPort.mWindowId = AdfvInterface.getInstance().getCurrentWindowId();
    registerViewPort(rootViewPort);
    setCurrentViewPort(adfcContext, rootViewPort.getViewPortId());

    // a root view port shows the JSF view: the one it showed when the save point was made
    ActivityId viewActivityId = rootViewPort.getLastSetViewInstance().getActivityId();
    if (viewActivityId != null)
    {
      JsfInterface.getInstance().setRootViewId(viewActivityId.getViewId());
    }

    if (LOG.isFine())
    {
      LOG.fine("ADFc: restored view port " + rootViewPort.getViewPortId());
    }
  }

  /**
   *  Makes a view port for the request's dialog window showing a single view, running in
   *  the task flows of the given view port, and makes it the current view port.
   *  @param stateToken the state token the dialog window was opened with
   *  @param prototype the view port the dialog was opened from
   */
  public void createSingleViewDialogViewPort(
    String              stateToken,
    ViewPortContextImpl prototype)
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    SingleViewDialogViewPortImpl viewPort =
      new SingleViewDialogViewPortImpl(adfcContext, mTokenGenerator, prototype,
                                       AdfvInterface.getInstance().getCurrentWindowId());

    // the dialog window gets a state of its own, on the state it was opened with
    StateInstance opened = getStateInstance(stateToken);
    if (opened == null)
    {
      opened = prototype.getCurrentStateInstance(adfcContext);
    }
    StateInstance stateInstance = (opened == null) ? null :
      newStateInstance(viewPort.getViewPortId(), opened.getPageFlowToken(), opened.getPageFlowScopeId());
    if (opened != null)
    {
      // the dialog's page flow scope, which the launch pushed and popped, is current again
      prototype.getPageFlowStack().peek().getPageFlowScopeStack().setTopOfStack(opened.getPageFlowScopeId());
    }
    viewPort.setCurrentStateInstance(adfcContext, stateInstance);
    setCurrentViewPort(adfcContext, viewPort.getViewPortId());

    if (LOG.isFine())
    {
      LOG.fine("ADFc: single view dialog view port " + viewPort.getViewPortId() +
               " created from view port " + prototype.getViewPortId());
    }
  }

  /**
   *  Makes a root view port for the request's dialog window, which runs a task flow called as
   *  a dialog from the given view port, and makes it the current view port.
   *  @param parent the view port the dialog was called from
   */
  public void createTaskFlowDialogViewPort(
    ViewPortContextImpl parent)
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    RootViewPortContextImpl viewPort = new RootViewPortContextImpl(adfcContext, mTokenGenerator);
    viewPort.mDialogParentViewPortId = parent.getViewPortId();
    viewPort.setNewWindowDialog(true);
    setCurrentViewPort(adfcContext, viewPort.getViewPortId());
  }

  /**
   *  Handles the close of a browser window: notifies the window close listeners and queues
   *  the window's view ports for release.
   *  @param windowId the id of the closed window
   *  @param closeEvent the close event
   */
  public void windowClosed(
    String           windowId,
    WindowCloseEvent closeEvent)
  {
    for (WindowCloseListener listener : getWindowCloseListeners())
    {
      listener.windowClosed(closeEvent);
    }
    for (ViewPortContextImpl viewPort : mViewPorts.values())
    {
      if (viewPort instanceof WindowViewPortContextImpl && windowId.equals(viewPort.getWindowId()))
      {
        queueViewPortRelease(viewPort);
      }
    }
  }

  /**
   *  Adds a window close listener.
   *  @param listener the listener
   */
  public void addWindowCloseListener(
    WindowCloseListener listener)
  {
    getWindowCloseListeners().add(listener);
  }

  /**
   *  Removes a window close listener.
   *  @param listener the listener
   */
  public void removeWindowCloseListener(
    WindowCloseListener listener)
  {
    getWindowCloseListeners().remove(listener);
  }

  private synchronized List<WindowCloseListener> getWindowCloseListeners()
  {
    if (mWindowCloseListeners == null)
    {
      mWindowCloseListeners = new CopyOnWriteArrayList<WindowCloseListener>();
    }
    return mWindowCloseListeners;
  }

  /**
   *  Tells the metadata layer whether to look for changed metadata.  The change check
   *  itself runs once per request; the MO keys it needs are kept while the check was made
   *  on this request or the last one.
   *  @param adfcContext the ADFc context
   *  @param checkNow true when the metadata layer is about to check for changes; false
   *         when it asks whether to keep what a check needs
   *  @return true if the metadata layer should go ahead
   */
  public boolean shouldDetectChanges(
    AdfcContext adfcContext,
    boolean     checkNow)
  {
    RequestState requestState = adfcContext.getRequestState();
    if (!checkNow)
    {
      return requestState.wasDetectChangesAPICalled() ||
             requestState.wasDetectChangesAPICalledOnLastRequest();
    }
    if (requestState.wasDetectChangesAPICalled())
    {
      return false;
    }
    requestState.setDetectChangesAPICalled(true);
    return true;
  }
}
