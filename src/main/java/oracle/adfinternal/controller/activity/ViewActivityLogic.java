package oracle.adfinternal.controller.activity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.faces.context.FacesContext;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.activity.ActivityLogicException;
import oracle.adf.controller.internal.security.AuthorizationEnforcer;
import oracle.adf.controller.internal.security.OperationType;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Bookmark;
import oracle.adf.controller.metadata.model.PageParameter;
import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.BookmarkRedirectRequest;
import oracle.adfinternal.controller.state.RequestState;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.train.TrainUtils;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.UrlParams;
import oracle.adfinternal.controller.util.Utils;

import org.apache.myfaces.trinidad.context.ComponentContextManager;
import org.apache.myfaces.trinidad.context.RequestContext;
import org.apache.myfaces.trinidad.context.SuspendedContextChanges;

/**
 * The ViewActivityLogic class manages any logic associated with view activities.
 */
public class ViewActivityLogic extends ActivityLogicImpl
{
  
  
  /**
   * Method used to get the instance of ViewActivityLogic.
   */
  public static ViewActivityLogic getInstance()
  {
    // One shared instance serves all requests. Per-request state travels in AdfcContext and
    // RoutingState, not in this object.
    return sInstance;
  }

  @Override
  public void execute(
    AdfcContext adfcContext,
    RoutingState routingState,
    Object       metadata)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.ACTIVITY_VIEW_EXECUTE);
    try
    {
      timer.start();

      View viewMetadata = (View)metadata;
      ActivityId activityId = routingState.getCurrentActivity();
      RequestState requestState = adfcContext.getRequestState();

      // The viewport is marked on every path, including the dialog and redirect paths, before any
      // of them runs.
      ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();

      // Mark the viewport as having reached a view activity
      viewPort.setViewReachedInPageFlow(true);

      // Set the input parameters only if the view activity ids match.
      ActivityId submittedActivityId = requestState.getSubmittedActivityId();
      // Input parameters are applied only when this view is the one that was just submitted. If
      // nothing was submitted, the submitted id is null and the values from the page parameters
      // are not copied.
      if (activityId.equals(submittedActivityId))
      {
        // Set the input parameters locally. We use the corresponding view activity
        // metadata if one is necessary.
        handleInputParameters(metadata);
      }

      Bookmark bookmark = viewMetadata.getBookmark();

      String outcome = routingState.getCurrentOutcome();
      boolean dialogRequest =
        AdfvInterface.getInstance().isDialogRequestOutcome(outcome);
      // The dialog branch skips the read permission check, the redirect and the bookmark handling.
      // The view is launched as a dialog instead of becoming this viewport's view.
      if (dialogRequest)
      {
        // adding the dialog scope to the pageFlowStack
        viewPort.getPageFlowStack().peek().getPageFlowScopeStack()
                                          .push(adfcContext, true);

        String viewId = activityId.getViewId();

        // Queue dialog launch to AdfvInterface
        AdfvInterface.getInstance().queueLaunchEvent(viewId);

        // Save away the activity id of the view that will be launched
        // as a dialog.
        requestState.setRequestedDialogViewActivityId(activityId);
      }
      else
      {
        // The permission check runs before any redirect, bookmark redirect or view root change. A
        // failure stops the activity before the viewport is changed.
        checkReadPermission(adfcContext, viewMetadata);
        if (viewMetadata.isRedirect())
        {
          // a <redirect> has been specified on this view activity
          viewPort.queueRedirect(adfcContext, activityId);
        }
        else if (bookmark != null) 
        {
          // Bookmark redirection is only done within ADF page flows
          boolean isInAdfPageFlow = 
                   viewPort.getPageFlowStack().peek().isAdfPageFlow();          
          if (isInAdfPageFlow)
          {
          // if this view itself was submitted, request the bookmark
          // redirect right away; otherwise queue it on the root viewport
          ActivityId submittingViewId = requestState.getSubmittedActivityId();
          // A null submitted id falls through to the queued path. So does an id that belongs to
          // another view. Those requests go to the root viewport and are not issued here.
          if (submittingViewId != null &&
              submittingViewId.equals(activityId))
          {
            if (LOG.isFine())
            {
              LOG.fine("ADFc: requesting immediate bookmark redirect, " +
                "view activity = " + activityId.toString());
            }
            doBookmarkRedirect(adfcContext, activityId, bookmark);
          }
          else
          {
            if (LOG.isFine())
            {
              LOG.fine("ADFc: queuing a bookmark redirect, " +
                "view activity = " + activityId.toString());
            }
            BookmarkRedirectRequest request =
              new BookmarkRedirectRequest(activityId, bookmark);
            adfcContext.getCurrentRootViewPort()
                       .queueBookmarkRedirect(adfcContext, request);
          }
         }
         else
         {
           // A bookmark outside an ADF page flow is not honoured. A warning is logged and the view
           // is shown as if it had no bookmark.
           LOG.warning("BOOKMARK_BOUNDED", activityId);
           handleSetViewRoot(adfcContext, activityId);
         }           
        }
        else
        {
          handleSetViewRoot(adfcContext, activityId);
        }
      }

      // common final steps
      TrainUtils.markVisited(activityId, true);
      // These final steps run on every branch, including the dialog branch. They clear the action
      // and outcome so routing does not act on them a second time.
      routingState.setCurrentFromAction(null);
      routingState.setCurrentOutcome(null);
      routingState.setRoutingComplete(true);
         
      // The timer is stopped only when the run completes normally. The cleanup in finally runs
      // even when an exception is thrown.
      timer.stop();
    }
    finally
    {
      timer.cleanup();
    }

  }

  /**
   * Overrides default behavior to support event publishing for view
   * activities.
   * <p>
   * The implementation always returns <code>true</code>.
   */
  @Override
  public boolean canPublishPreNavigateEvent()
  {
    return true;
  }

  /**
   * Request bookmark redirect.
   * The view layer decides whether to issue the redirect; if it does not,
   * the view root is set to the view activity instead.
   */
  public void doBookmarkRedirect(AdfcContext adfcContext,
                                 ActivityId activityId,
                                 Bookmark bookmark)
  {
    Map<String, String> urlParams = getUrlParams(adfcContext, bookmark);
    boolean redirectIssued = false;
    try
    {
      if (LOG.isFine())
      {
        boolean isPPR = AdfvInterface.getInstance().isPartialPageRequest();
        String msg = String.format("ADFc: requesting view be made bookmarkable, view activity = %s, isPartialRequest=%s.",
                                   activityId.toString(), Boolean.toString(isPPR));

        LOG.fine(msg);
        
      }

      // The view layer reports whether it actually sent a redirect. An IOException from it is
      // wrapped as a bookmark failure.
      redirectIssued =
        AdfvInterface.getInstance()
                     .makeBookmarkable(activityId.getViewId(), urlParams);
    }
    catch (IOException e)
    {
      throw Utils.createAndLogActivityLogicException(ExceptionKey.BOOKMARK_FAILED, e);
    }

    if (redirectIssued)
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: view layer issued the bookmark redirect.");
      }
      // Mark the viewport as having a bookmark redirect outstanding.
      ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
      // The outstanding flag is set only when a redirect was really issued. Otherwise the view
      // root is set right away so the current request still renders this view.
      viewPort.setBookmarkRedirectOutstanding(true);
    }
    else
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: view layer did not issue a bookmark redirect.");
      }
      // This fallback keeps the request from ending with no view selected when the view layer
      // declines to redirect.
      handleSetViewRoot(adfcContext, activityId);
    }
  }

  /**
   * Unlike doBookmarkRedirect, this adds the evaluated bookmark values as query parameters without
   * a redirect. I/O failures use a separate exception key.
   */
  public void updateBookmarkParams(AdfcContext adfcContext, Bookmark bookmark)
  {
    Map<String, String> urlParams = getUrlParams(adfcContext, bookmark);
    try
    {
      AdfvInterface.getInstance().addQueryParameters(urlParams);
    }      
    catch (IOException e)
    {
      throw Utils.createAndLogActivityLogicException(ExceptionKey.BOOKMARK_UPDATE_FAILED, e);
    }    
  }
  

  /**
   * Given the request parameters from the view layer and the bookmark
   * metadata, return a map of bookmark parameter name to the raw string
   * value provided in the request.
   * <p>
   * Parameters that are not present in the request are left out of the
   * resulting map.
   */
  private Map<String, String>
    getUrlParameterValues(Map<String, String> requestParams, Bookmark bookmark) 
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.VIEW_GET_PARAMETER_VALUES);
    try
    {
      timer.start();
  
      Map<String, String> result = new HashMap<String, String>();
  
      if (bookmark != null)
      {
        // Only parameters declared on the bookmark are read. Undeclared request parameters are
        // ignored, and declared ones missing from the request get no key.
        for (String name : bookmark.getUrlParameters().keySet()) 
        {
          String value = requestParams.get(name);
          if (value != null) {
              result.put(name, value);
          }
        }
      }
      
      timer.stop();
  
      return result;
    }
    finally
    {
      timer.cleanup();
    }
    
  }
  
  /**
   * Given a map of (name to string rawValue), convert each value with the
   * bookmark URL parameter metadata and return a map of
   * (name to object validatedValue).
   * <p>
   * The rawValues may be null, in which case null is stored.
   *
   * @return java.util.Map of name-to-objectValue
   */
  private Map<String, Object> applyValidations(Map<String, String> parameters, Bookmark bookmark)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.VIEW_VALIDATION);
    try
    {
      timer.start();
  
      Map<String, Object> result = new HashMap<String, Object>();
  
      if (bookmark != null)
      {
        // Every declared parameter gets a key in the result. A missing raw value maps to null
        // without conversion, so the map size equals the number of declared parameters.
        for (UrlParameter param : bookmark.getUrlParameters().values()) 
        {
          String name = param.getName();
          String value = parameters.get(name);
          Object convertedValue = value;
          if (value != null) {
            convertedValue =
              UrlParams.convertParameterToObject(value, param);
          }
          result.put(name, convertedValue);
        }
      }
      
      timer.stop();
  
      return result;
    }
    finally
    {
      timer.cleanup();
    }
    
  }
  
  
  /**
   * Update the model (managed beans) by setting each non-null bookmark
   * parameter value on its corresponding value expression.
   */
  private void updateModel(Map<String, Object> parameters, Bookmark bookmark)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.VIEW_UPDATE_MODEL);
    try
    {
      timer.start();

      if (bookmark != null)
      {

        ELInterface el = ELInterface.getInstance();
      
        for (UrlParameter param : bookmark.getUrlParameters().values()) 
        {
          String name = param.getName();
          Object value = parameters.get(name);
          // Null values are skipped, so a parameter absent from the URL leaves its bean property
          // unchanged. This differs from handleInputParameters, which also writes nulls.
          if (value != null) 
          {
            String valueExpression = param.getValueExpression();
            el.setExpression(valueExpression, value);
          }
        }
      }
      
      timer.stop();
    }   
    finally
    {
      timer.cleanup();
    } 
  }
  
  /**
   * Invoke the application-specified method in a bookmark element.
   */
  void invokeApplication(Bookmark bookmark)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.VIEW_INVOKE_APPLICATION);

    // Invoke application (method call)
    if (bookmark != null)
    {
      String methodExpression = bookmark.getMethod();
      if (methodExpression != null) 
      {
        String bookmarkDescription = "bookmark in a view activity";
        // The resource name is computed even when finest logging is off, because it is part of the
        // exception message below.
        String resourceName = bookmark.getParsingContext().toString();

        try
        {
          String msg = null;
          if (LOG.isFinest())
          {
            StringBuilder messageBuilder = new StringBuilder(bookmarkDescription);
            messageBuilder.append(" defined in ");
            messageBuilder.append(resourceName);
            msg = messageBuilder.toString();
          }
          // The timer is handed to the EL layer and is not started here. The log message is null
          // unless finest logging is enabled.
          ELInterface.getInstance().invokeMethod(methodExpression, null, null,
                                                 msg, timer);
        }
        catch(Exception e)
        {
          // Any exception from the application method is wrapped with the method expression and
          // its source, logged as a warning, and rethrown.
          ActivityLogicException ce =
            new ActivityLogicException(ExceptionKey.INVOKE_METHOD_FAILED, e, new Object[]{methodExpression,
                                                                                           bookmarkDescription,
                                                                                           resourceName});
          LOG.warning(ce);
          throw ce;
        }
      }
    }
  }
  
  /**
   * Handle the bookmark metadata portion of processing a bookmark.
   * <p>
   * This method should only get called during a bookmark dereference.
   */
  public void handleBookmarkDereference(Bookmark bookmark)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.BOOKMARK);
    try {
      timer.start();
      
      Map<String, String> requestParams = JsfInterface.getInstance().getRequestParameterMap();
        
      // Get parameter values from the request
      Map<String, String> urlParams = 
             getUrlParameterValues(requestParams, bookmark);

      // The order matters. Values are read and converted before the beans are updated, and the
      // bookmark method is invoked last so it sees the updated model. A conversion failure stops
      // the later steps.
      Map<String, Object> validatedParams = null;

      // Apply validation
      validatedParams = applyValidations(urlParams, bookmark);
      
      // Set parameter values to their managed beans 
      updateModel(validatedParams, bookmark);
      
      // Invoke application (method call)
      invokeApplication(bookmark);
      
      timer.stop();
    }
    finally
    {
      timer.cleanup();
    }                
  }
  
  /**
   * Handle any input parameters associated with the activity being routed into.
   * This involves iterating over the list of parameters applying the following
   * logic:
   * <ol>
   * <li>get the value of the from expression
   * <li>set the result in the to expression
   * </ol>
   */
  public void handleInputParameters(
    Object        metadata)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.VIEW_HANDLE_PARAMETERS);
    try
    {
      timer.start();
    
      View viewMetadata = (View)metadata;
      ELInterface el = ELInterface.getInstance();
      String msg = null; 
 
      // The description is built only at finest level. Otherwise it is passed as null.
      if (LOG.isFinest()) 
      {
        StringBuilder sb = new StringBuilder("page parameter in view activity with ID = ");
        sb.append(viewMetadata.getIdAttribute());
        sb.append(" defined in ");
        sb.append(viewMetadata.getParsingContext().toString());
        msg = sb.toString();
      }

      // do from/to parameter logic for all parameters
      for (PageParameter pageParam : viewMetadata.getInputPageParameters())
      {
        String fromExpr = pageParam.getFromValue();
        String toExpr   = pageParam.getToValue();
        Object value = Utils.getEvaluatedOrConvertedValue(fromExpr, 
                                                          String.class,
                                                          msg);
        // always set value, even if null
        el.setExpression(toExpr, value);
      }
      
      timer.stop();
    }
    finally
    {
      timer.cleanup();
    }
  }


  private void handleSetViewRoot(AdfcContext  adfcContext,
                                 ActivityId viewActivityId)
  {
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    RequestState requestState = adfcContext.getRequestState();
    
    String sameWindowDialogViewPortId = 
      requestState.getSameWindowDialogLaunchViewPortId();
    
    // If a same-window dialog launch was requested from this viewport, the navigation is replaced
    // by launching the dialog. The viewport's own view is left as it is.
    if ((sameWindowDialogViewPortId != null) && 
        (sameWindowDialogViewPortId.equals(viewPort.getViewPortId())))
    {
      if (viewActivityId != null)
      {
        // if we had requested a dialog be launched from this viewport
        // we must have intended for it to be launched in place of the
        // requested navigation.
        AdfvInterface.getInstance().queueLaunchEvent(viewActivityId.getViewId());
      }
    }
    else if (!viewPort.isRootViewPort() && 
             requestState.isSubmittedFromDialogWindow())
    {
      if (viewPort.getViewPortId().equals(requestState.getSubmittedViewPortId()))
      {
        JsfInterface.getInstance().setRootViewId(viewActivityId.getViewId());
      }
      else
      {
        viewPort.setViewActivityId(adfcContext, viewActivityId);
      }
    }
    else
    {
      viewPort.setViewActivityId(adfcContext, viewActivityId);
    }
  }

  /**
   * Returns a map of bookmark parameters given the specified bookmark
   * metadata. The value of each bookmark parameter is computed by
   * evaluating its corresponding value expression against the EL
   * context (which is assumed to be the appropriate EL context).
   *
   * @param adfcContext the ADFcontext.
   * @param bookmark the bookmark metadata.
   * @return a map of bookmark parameters.
   */
  static public Map<String, String> getUrlParams(AdfcContext adfcContext,
                                                        Bookmark bookmark)
  {
    Map<String, String> params = null;
    // With no declared URL parameters, evaluation is skipped. The result is an empty map and is
    // never null.
    if (bookmark.getUrlParameters().size() > 0) 
    {
      ViewPortContextImpl currentViewPort = adfcContext.getCurrentViewPort();
      if (currentViewPort.isRootViewPort())
      {
        params = doUrlParamEvaluation(bookmark);
      }
      else
      {
        // we're not on the root viewPort, so need to switch to root ELContext
        FacesContext facesContext = FacesContext.getCurrentInstance();
        RequestContext requestContext =
          RequestContext.getCurrentInstance();
        ComponentContextManager ctxMgr = requestContext.getComponentContextManager();
        // The component context changes are suspended so expressions are evaluated in the root EL
        // context rather than the region's. They are resumed in finally even if evaluation throws.
        SuspendedContextChanges changes = ctxMgr.suspend(facesContext);
        try
        {
          params = doUrlParamEvaluation(bookmark);
        }
        finally
        {
          ctxMgr.resume(facesContext, changes);
        }
      }
    }
    
    if (params == null)
    {
      params = new HashMap<String, String>();
    }

    return params;
  }
  
  /** actual parameter evaluation */
  private static Map<String, String> doUrlParamEvaluation(Bookmark bookmark)
  {
    HashMap<String, String> params = new HashMap<String, String>();
    if (bookmark != null)
    {
      for (UrlParameter urlParam : bookmark.getUrlParameters().values())
      {
        String expression = urlParam.getValueExpression();
        // Each value is turned into a string using its parameter's metadata before it is put in
        // the URL map. A later parameter with the same name would replace an earlier one.
        Object value = Utils.getEvaluatedOrStringValue(expression);
        params.put(urlParam.getName(),
                   UrlParams.convertParameterToString(value, urlParam));
      }
    }

    return params;
  }
  
  private void checkReadPermission(AdfcContext adfcContext, View view)
  {
    TaskFlowId tf = adfcContext.getCurrentTaskFlowId();
    AuthorizationEnforcer.checkPermission(tf, view, OperationType.VIEW);
  }

  @Override
  protected boolean isPermissionCheckRequired(ActivityId activityId)
  {
    // View activities always need a permission check, whatever the activity id.
    return true;
  }

  // Shared singleton instance
  @CodeSharingSafe("MutableStaticField")
  private static ViewActivityLogic sInstance = new ViewActivityLogic();
  
  private static final ADFLogger LOG =
    LogUtils.createADFLogger(ViewActivityLogic.class);
}
