/*
 * Connects the ADF Faces window-id service to the controller's session state. Window ids,
 * new-window flags, close listeners and unload handling are all read from or passed on to
 * ControllerState, RequestState and the current ViewPort. The methods that receive only an
 * ExternalContext attach it to the thread and initialize controller request state, then detach it
 * in a finally block. In those methods the current ViewPort is found through the "_adf.ctrl-state"
 * request parameter, which leads to a StateInstance and then to its current ViewPort id. Unload
 * events can store an implicit save point for a root ViewPort that holds a critical task flow.
 */
package oracle.adfinternal.controller.application;

import java.beans.Beans;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import oracle.adf.controller.AdfcIllegalArgumentException;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.view.rich.context.WindowIdProvider;
import oracle.adf.view.rich.event.WindowCloseEvent;
import oracle.adf.view.rich.event.WindowCloseListener;
import oracle.adf.view.rich.event.WindowUnloadedEvent;
import oracle.adfinternal.controller.savepoint.SavePointManagerImpl;
import oracle.adfinternal.controller.savepoint.SavePointUtil;
import oracle.adfinternal.controller.state.ControllerState;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.RequestState;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.state.StateInstance;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.UrlParams;

/**
 * Internal implementation of the <code>WindowIdProvider</code> class, customized for ADFc.
 */
public class WindowIdProviderImpl extends WindowIdProvider
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(WindowIdProviderImpl.class);

  public WindowIdProviderImpl()
  {
    LOG.fine("ADFc: WindowIdProviderImpl instantiated");
  }

  /**
   * Window ids are reported as unavailable at design time and inside portlets, and as available in
   * every other case.
   */
  public boolean isWindowIdAvailable(FacesContext context)
  {
    return !Beans.isDesignTime() &&
           !AdfvInterface.getInstance().isPortlet();
  }

  /**
   * Returns null when the session has no controller state or there is no current ViewPort;
   * otherwise returns that ViewPort's window id.
   */
  public String getCurrentWindowId(FacesContext context)
  {
    String windowId = null;
    if (ControllerState.isPresentInSession())
    {
      ViewPortContextImpl viewPort = ControllerState.getInstance().getCurrentViewPort();
      if (viewPort != null)
      {
        windowId = viewPort.getWindowId();
      }
    }
    return windowId;
  }

  /**
   * True when the current root ViewPort reports a new window, or when windowOpened flagged this
   * request; false whenever the session holds no controller state, in which case RequestState is
   * never consulted.
   */
  public boolean isNewWindow(FacesContext context)
  {
    boolean result = false;
    if (ControllerState.isPresentInSession())
    {
      boolean isNewRootViewPort = false;
      RootViewPortContextImpl rootViewPort = 
        ControllerState.getInstance().getCurrentRootViewPort();
      if (rootViewPort != null)
      {
        isNewRootViewPort = rootViewPort.isNewWindow();
      }
      RequestState requestState = RequestState.getInstance();
      boolean isNewWindowOpened = requestState.isNewWindowOpened();
      result = (isNewRootViewPort || isNewWindowOpened);
    }
    return result;
  }

  /**
   * This overload asks for no redirect and changes no state.
   */
  public String windowOpened(FacesContext context, String windowId)
  {
    return null;
  }

  /**
   * Returns a redirect only for a non-null windowId on a non-dialog window whose request lacks
   * "_adf.no-new-window-redirect". For example, windowId "w1" with isDialog false and no such
   * parameter yields the web context path, while the same call with isDialog true yields null.
   */
  public String windowOpened(ExternalContext extContext, String windowId, boolean isDialog)
  {
    String redirectUrl = null;
    
    try
    {
      // The context is attached before initializeRequest and RequestState.getInstance so that both
      // can see it; the finally block detaches it even if initialization throws.
      JsfInterface.getInstance().attachExternalContextToThread(extContext);
      ControllerState.initializeRequest(extContext);
      RequestState requestState = RequestState.getInstance();
      
      // isNewWindow reads this flag later in the same request.
      requestState.setNewWindowOpened(true);
      
      String noNewWindowRedirect =
        extContext.getRequestParameterMap().get("_adf.no-new-window-redirect");
      if ((windowId != null) && !isDialog && (noNewWindowRedirect == null))
      {
        // A new non-dialog window is answered with a redirect to the web context path.
        if (LOG.isFine())
        {
          LOG.fine("ADFc: Window opened notification, windowId = " + windowId);
        }
        redirectUrl = JsfInterface.getInstance().getWebContextPath();
      }

      if (isDialog)
      {
        requestState.setNewDialogWindowOpened(true);
        
        // The ViewPort is resolved from the state token, so a missing token or an unknown state
        // instance leaves it null and no dialog ViewPort is created.
        ViewPortContextImpl viewPort = getCurrentViewPort(extContext);
        if (viewPort != null)
        {
          if (viewPort.getDialogRequest() == null)
          {
            // Dialog without a dialog request: create the single view dialog ViewPort
            // using the current ViewPort as a prototype.
            requestState.setSubmittedFromDialogWindow(true);
            ControllerState.getInstance().createSingleViewDialogViewPort(getStateToken(extContext), viewPort);
          }
        }
      }
    }
    finally
    {
      JsfInterface.getInstance().removeExternalContextFromThread();
    }
    return redirectUrl;
  }

  /**
   * The null-id check runs only when controller state exists, so a null windowId with no session
   * state returns quietly instead of throwing.
   */
  public void windowClosed(FacesContext context, String windowId)
  {
    if (LOG.isFine())
      LOG.fine("ADFc: Window closed notification, windowId = " + windowId);

    if (ControllerState.isPresentInSession())
    {
      if (windowId == null)
        throw new AdfcIllegalArgumentException(ExceptionKey.NULL_WINDOW_ID);

      WindowCloseEvent closeEvent = new WindowCloseEvent(this, windowId);
      ControllerState state = ControllerState.getInstance();
      state.windowClosed(windowId, closeEvent);
    }
  }

  @Override
  public void addWindowCloseListener(WindowCloseListener listener)
  {
    // Listeners are registered on the session's ControllerState rather than on this provider
    // object.
    ControllerState.getInstance().addWindowCloseListener(listener); 
  }

  public void removeWindowCloseListener(WindowCloseListener listener)
  {
    ControllerState.getInstance().removeWindowCloseListener(listener);
  }

  /**
   * Returns true only for a root ViewPort that has no dialog parent and has critical task flows
   * present; design time, no session state or no root ViewPort all give false. These are the same
   * conditions windowUnloaded checks before saving.
   */
  public boolean needsWindowUnloadedEvents(FacesContext context)
  {
    if (Beans.isDesignTime()) return false;

    boolean result = false;
    if (ControllerState.isPresentInSession())
    {
      ControllerState state = ControllerState.getInstance();
      RootViewPortContextImpl rootViewPort = state.getCurrentRootViewPort();
      if (rootViewPort != null)
      {
        // Let implicit save points for dialogs be handled by their parents
        if (rootViewPort.getDialogParentViewPortId() == null)
        {
          result = rootViewPort.areCriticalTaskFlowsPresent();
        }
      }
    }
    return result;
  }

  public void windowUnloaded(WindowUnloadedEvent event)
  {
    if (Beans.isDesignTime()) return;

    if (LOG.isFine())
      LOG.fine("ADFc: Window unloaded  notification, windowId = " + event.getWindowId(),
              ", destination = " + event.getDestination());

    // If the window closing is programmatic, the close request will be ADFc,
    // in which case no implicit save point will be saved.
    if (!isADFcRequest(event.getDestination()))
    {
      boolean enableImplicitSavePoints = SavePointUtil.areImplicitSavePointsEnabled();
      if (enableImplicitSavePoints)
      {
        // No session or null-root check is made here, so a root ViewPort must exist whenever
        // implicit save points are enabled and the destination is not an ADFc request.
        ControllerState state = ControllerState.getInstance();
        RootViewPortContextImpl root = state.getCurrentRootViewPort();
        PageFlowStackEntry criticalEntry = root.getCriticalTaskFlowStackEntry();
        if (criticalEntry != null)
        {
          // Let implicit save points for dialogs be handled by their parents
          if (root.getDialogParentViewPortId() == null)
          {
            SavePointManagerImpl mgr = state.getSavePointManager();
            // The stored save point is built from the root ViewPort together with its critical
            // stack entry.
            mgr.createAndStoreSavePoint(null, null, root, criticalEntry);
          }
        }
      }
    }
  }

  private boolean isADFcRequest(String url)
  {
    if (url != null)
    {
      // A match needs an index greater than zero, so a marker at the very start is ignored. For
      // example, "/app/faces/adf.task-flow" matches at index 10, while "/adf.task-flow" alone
      // returns false. A null url also returns false, so such an event counts as a non-ADFc
      // destination.
      if ((url.indexOf("/adf.task-flow") > 0) ||
          (url.indexOf("/adf.save-point-restore") > 0) ||
          (url.indexOf("/adf.task-flow-return") > 0) ||
          (url.indexOf("/adf.dialog-request") > 0))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the windowId of the ViewPort associated with the state token of this request.
   *
   * @param extContext The current external context.
   * @return The functional windowId associated to the request.
   */
  public String decodeWindowId(ExternalContext extContext)
  {
    // Returns null when the request has no state token, the token maps to no state instance, or
    // that instance has no current ViewPort.
    String windowId = null;
    try
    {
      JsfInterface.getInstance().attachExternalContextToThread(extContext);
      ControllerState.initializeRequest(extContext);
      ViewPortContextImpl viewPort = getCurrentViewPort(extContext);
      if (viewPort != null)
      {
        windowId = viewPort.getWindowId();
      }
    }
    finally
    {
      JsfInterface.getInstance().removeExternalContextFromThread();
    }
    return windowId;
  }

  public String getRedirectURL(String url)
  {
    // Removes the state token so that the redirect target does not carry this request's controller
    // state id.
    return UrlParams.removeUrlParam(url, "_adf.ctrl-state");
  }

  private String getStateToken(ExternalContext extContext)
  {
    // Returns null when the parameter is absent.
    Map<String, String> requestParams = extContext.getRequestParameterMap();
    return requestParams.get("_adf.ctrl-state");
  }

  private ViewPortContextImpl getCurrentViewPort(ExternalContext extContext)
  {
    // Follows the chain token, StateInstance, current ViewPort id, ViewPort; a null at any step
    // yields null.
    ViewPortContextImpl viewPort = null;
    String stateToken = getStateToken(extContext);
    if (stateToken != null)
    {
      ControllerState controllerState = ControllerState.getInstance();
      StateInstance stateInstance = controllerState.getStateInstance(stateToken);
      if (stateInstance != null)
      {
        String currentViewPortId = stateInstance.getCurrentViewPortContextId();
        if (currentViewPortId != null)
        {
          viewPort = controllerState.getViewPort(currentViewPortId);
        }
      }
    }
    return viewPort;
  }
}
