package oracle.adfinternal.controller.state;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.faces.context.ExternalContext;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;

/**
 *  The controller's context of one request, kept in the request map: the request state,
 *  the session's controller state and the session-based scopes.  It is created at the
 *  start of the request by {@link #initialize} and released at its end by
 *  {@link #release}.
 */
public final class AdfcContext
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(AdfcContext.class);

  private static final String REQUEST_KEY = "oracle.adfinternal.controller.state.AdfcContext";
  private static final String REQUEST_STATE_KEY = "oracle.adfinternal.controller.state.RequestState.";

  @CodeSharingSafe("MutableStaticField")
  private static final AtomicLong sRequestCounter = new AtomicLong();

  private final RequestState       mRequestState;
  private final SessionBasedScopes mSessionBasedScopes = new SessionBasedScopes();
  private ControllerState          mControllerState;

  private AdfcContext()
  {
    long requestNumber = sRequestCounter.incrementAndGet();
    mRequestState = new RequestState(requestNumber, REQUEST_STATE_KEY + requestNumber);
  }

  /**
   *  Sets up the controller for the request, unless that is already done.  The external
   *  context stays attached to the thread until the request ends.
   *  @param extContext the external context of the request
   */
  public static void initialize(
    ExternalContext extContext)
  {
    if (isRequestInitialized(extContext))
      return;

    JsfInterface.getInstance().attachExternalContextToThread(extContext);
    AdfcContext adfcContext = new AdfcContext();
    extContext.getRequestMap().put(REQUEST_KEY, adfcContext);

    // in the session for the request's length, so that it learns when the session ends
    RequestState requestState = adfcContext.mRequestState;
    extContext.getSessionMap().put(requestState.getSessionKey(), requestState);

    if (LOG.isFine())
    {
      LOG.fine("ADFc: initializing request " + requestState.getRequestNumber());
    }
    ControllerState.initializeRequest(extContext);
  }

  /**
   *  Returns the context of the current request.
   *  @return the context, or null outside a request
   */
  public static AdfcContext getCurrentInstance()
  {
    JsfInterface jsf = JsfInterface.getInstance();
    return jsf.isFacesContextPresent() ? getCurrentInstance(jsf.getRequestMap()) : null;
  }

  /**
   *  Returns the context of the request of the given external context.
   *  @param extContext the external context
   *  @return the context, or null
   */
  public static AdfcContext getCurrentInstance(
    ExternalContext extContext)
  {
    return getCurrentInstance(extContext.getRequestMap());
  }

  /**
   *  Returns the context kept in the given request map.
   *  @param requestMap the request map
   *  @return the context, or null
   */
  public static AdfcContext getCurrentInstance(
    Map<String, Object> requestMap)
  {
    return (AdfcContext)requestMap.get(REQUEST_KEY);
  }

  /**
   *  Returns true if the controller has been set up for the request.
   *  @param extContext the external context of the request
   *  @return request initialized
   */
  public static boolean isRequestInitialized(
    ExternalContext extContext)
  {
    return extContext.getRequestMap().get(REQUEST_KEY) != null;
  }

  /**
   *  Ends the request: releases what the controller state queued for release and the
   *  request lock, stores the changed scopes in the session again and removes this context.
   *  @param extContext the external context of the request
   */
  public void release(
    ExternalContext extContext)
  {
    try
    {
      if (mControllerState != null)
      {
        mControllerState.releaseRequest(this);
      }
      if (!mRequestState.isSessionInvalidated())
      {
        mSessionBasedScopes.storeDirtyScopes();
      }
    }
    finally
    {
      mRequestState.ignoreBindingEvents(true);
      if (!mRequestState.isSessionInvalidated())
      {
        extContext.getSessionMap().remove(mRequestState.getSessionKey());
      }
      extContext.getRequestMap().remove(REQUEST_KEY);
    }
  }

  /**
   *  Returns the request state.
   *  @return request state
   */
  public RequestState getRequestState()
  {
    return mRequestState;
  }

  /**
   *  Returns the controller state of the session.
   *  @return controller state
   */
  public ControllerState getControllerState()
  {
    if (mControllerState == null)
    {
      mControllerState = ControllerState.getInstance();
    }
    return mControllerState;
  }

  /**
   *  Returns the view port whose code runs now.
   *  @return view port, or null
   */
  public ViewPortContextImpl getCurrentViewPort()
  {
    return mRequestState.getCurrentViewPortContext();
  }

  /**
   *  Returns the root view port of the request's window.
   *  @return root view port, or null
   */
  public RootViewPortContextImpl getCurrentRootViewPort()
  {
    return mRequestState.getCurrentRootViewPortContext();
  }

  /**
   *  Returns the task flow running in the current view port.
   *  @return task flow id, or null for the unbounded task flow or without a view port
   */
  public TaskFlowId getCurrentTaskFlowId()
  {
    ViewPortContextImpl viewPort = getCurrentViewPort();
    PageFlowStackEntry entry = (viewPort == null) ? null : viewPort.getPageFlowStack().peek();
    return (entry == null) ? null : entry.getTaskFlowDefinitionId();
  }

  /**
   *  Returns the session-based scopes of the request.
   *  @return session-based scopes
   */
  public SessionBasedScopes getSessionBasedScopes()
  {
    return mSessionBasedScopes;
  }
}
