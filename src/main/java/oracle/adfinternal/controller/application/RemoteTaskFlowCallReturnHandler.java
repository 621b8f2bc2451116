package oracle.adfinternal.controller.application;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.engine.ControlFlowEngine;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.RequestState;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.state.StateManager;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.UrlParams;

/**
 * Handle a return from a task flow called by URL. The return is processed
 * while creating the "/adf.task-flow-return" view.
 */
public class RemoteTaskFlowCallReturnHandler 
          extends BaseRequestHandlerImpl
{
  /**
   * Set up our own logger.
   */
  private static final ADFLogger LOG = 
                LogUtils.createADFLogger(RemoteTaskFlowCallReturnHandler.class);

  /**
   * View ID for a placeholder root created only when JSF has none yet; that root is never handed
   * back to the caller.
   */
  private static final String TEMP_VIEW_ID = "/temp";

  /**
   * Create a RemoteTaskFlowCallReturnHandler.
   */
  public RemoteTaskFlowCallReturnHandler()
  {
    super();
    
    if (LOG.isFine())
    {
      LOG.fine("ADFc: RemoteTaskFlowCallReturnHandler instantiated");
    }
  }

  /**
   * View-aware callback to handle a remote task flow return.
   * 
   * @see oracle.adfinternal.controller.application.BaseRequestHandlerImpl#doCreateView(oracle.adfinternal.controller.state.AdfcContext, javax.faces.context.FacesContext, java.lang.String)
   */
  @Override
  public UIViewRoot doCreateView(AdfcContext adfcContext, 
                                 FacesContext facesContext, 
                                 String viewId)
  {
    // Only handle the task-flow-return GET! 
    UIViewRoot result = null;
    // Any other view ID leaves the result null.
    if (viewId.equals("/adf.task-flow-return")) 
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: Returning from task flow by URL.");
      }
      // Need a valid UIViewRoot so that the return will be processed!
      UIViewRoot tempRoot = null;
      // An existing view root is kept as is; tempRoot stays null in that case.
      if (facesContext.getViewRoot() == null)
      {
        tempRoot = 
          facesContext.getApplication().getViewHandler().createView(facesContext, TEMP_VIEW_ID);
        facesContext.setViewRoot(tempRoot);
      }
      // Called task flow is now complete -- process the return.
      returnFromRemoteTaskFlow();
      
      // Read after the return is processed, since processing may have set a different view root.
      result = facesContext.getViewRoot();
      // Use the current state instance as the page state instance.
      RequestState req = AdfcContext.getCurrentInstance().getRequestState();
      // Done whether or not a view root is returned.
      StateManager.getInstance().setPageStateInstance(req.getCurrentStateInstance());
      // Never hand back the temporary view root.
      if (result != null && tempRoot == result)
      {
        result = null;
      }
    }

    return result;
  }
  
  /**
   * Handle a return from a remote task flow.
   */
  private void returnFromRemoteTaskFlow()
  {
    // Get the parameters for the return.
    Map<String, Object> requestParams = 
      new HashMap<String, Object>(JsfInterface.getInstance().getRequestParameterMap());
    // Parsed from a copy, so changes made while parsing cannot reach the JSF request parameter
    // map.
    UrlParams.TaskFlowInfo taskFlowInfo = UrlParams.getTaskFlowInfo(requestParams);

    if (LOG.isFine())
    {
      String msg = 
        String.format("ADFc: processing URL return, [taskFlowId, outcome] = [%s,%s]",
                      taskFlowInfo.getTaskFlowId(),  taskFlowInfo.getOutcome());
      LOG.fine(msg);
    }

    // Process the return via the control flow engine.
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    ControlFlowEngine engine = ControlFlowEngine.getInstance();
    boolean result = engine.returnFromRemoteProcess(adfcContext, 
                                                    taskFlowInfo.getTaskFlowId(), 
                                                    taskFlowInfo.getOutcome(), 
                                                    taskFlowInfo.getParams());
    
    // Deliver the navigation events of the root view port.
    RootViewPortContextImpl rootViewPort = 
      adfcContext.getCurrentRootViewPort();
    // Navigation events are delivered before the render-or-complete decision, whatever the engine
    // returned.
    rootViewPort.deliverNavigationEvents(adfcContext);

    // true from the engine means render this response; false ends it here with no rendering.
    if (result) 
    {
      // Proceed to render the response.
      JsfInterface.getInstance().renderResponse();
    }
    else
    {
      // The response is complete.
      JsfInterface.getInstance().responseComplete();
    }
  }
}
