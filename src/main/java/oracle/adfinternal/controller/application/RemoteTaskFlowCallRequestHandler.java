package oracle.adfinternal.controller.application;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.engine.ControlFlowEngine;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.RequestState;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.UrlParams;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 * Handle a request to call a task flow by URL. The task flow is invoked
 * while creating the "/adf.task-flow" view.
 */
public class RemoteTaskFlowCallRequestHandler 
        extends BaseRequestHandlerImpl
{
  /**
   * Set up our own logger.
   */
  private static final ADFLogger LOG = 
    LogUtils.createADFLogger(RemoteTaskFlowCallRequestHandler.class);

  /**
   * Create a RemoteTaskFlowCallRequestHandler.
   */
  public RemoteTaskFlowCallRequestHandler()
  {
    super();
    if (LOG.isFine())
    {
      LOG.fine("ADFc: RemoteTaskFlowCallRequestHandler instantiated");
    }
  }

  /**
   * 
   * @see oracle.adfinternal.controller.application.BaseRequestHandlerImpl#doCreateView(oracle.adfinternal.controller.state.AdfcContext, javax.faces.context.FacesContext, java.lang.String)
   */
  @Override
  public UIViewRoot doCreateView(AdfcContext adfcContext, 
                                 FacesContext facesContext, 
                                 String viewId)
  {
    // Invoke task flow if the called view is '/adf.task-flow'.
    UIViewRoot result = null;
    if (viewId.equals("/adf.task-flow"))
    {
      if (LOG.isFine())
      {
        ViewPortContextImpl rootViewPort = 
          adfcContext.getCurrentRootViewPort();
        String rootViewPortId = 
          rootViewPort != null ? rootViewPort.getViewPortId() : "null";
        LOG.fine(
            String.format(
                "ADFc: Invoking task flow by URL, rootViewPortId=%s.", 
                rootViewPortId));
      }
      
      // Flag this request as a task flow URL request.
      RequestState req = adfcContext.getRequestState();
      req.setTaskFlowUrlRequest(true);
      invokeTaskFlowByUrl(adfcContext);
      result = facesContext.getViewRoot();
    }

    return result;
  }

  /**
   * Invoke a task flow by URL.
   */
  @SuppressWarnings("unchecked")
  private void invokeTaskFlowByUrl(AdfcContext adfcContext)
  {
    Timer timerInvoke = 
      LogUtils.getTimer(ControllerTimerDef.TASKFLOW_URL_INVOKE);

    try
    {
      timerInvoke.start();
      
      // Get the parameters for the task flow call.
      Map<String, Object> requestParams = 
        new HashMap<String, Object>(
          JsfInterface.getInstance().getRequestParameterMap());

      UrlParams.TaskFlowInfo taskFlowInfo = 
        UrlParams.getTaskFlowInfo(requestParams);

      if (LOG.isFine())
      {
        String msg = 
          String.format("ADFc: processing URL request for task flow [%s]", 
                        taskFlowInfo.getTaskFlowId());
        LOG.fine(msg);
      }

      // Get the parent frame (task flow).
      DCFrame parentFrame = adfcContext.getCurrentRootViewPort().getPageFlowStack().peek().getDCFrame();
      
      // Invoke the task flow.
      ControlFlowEngine engine = ControlFlowEngine.getInstance();
      boolean renderResponse = 
          engine.invokeTaskFlow(adfcContext, 
                                taskFlowInfo.getReturnUrl(), // return URL 
                                taskFlowInfo.getTaskFlowId(), // task flow id
                                taskFlowInfo.getParams(),     // input params
                                parentFrame,                  // parent task flow
                                true,
                                true);
      // Close timing for the task flow call.
      timerInvoke.stop();
      
      if (renderResponse)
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
    finally
    {
      timerInvoke.cleanup();
    } 
  }
}
