package oracle.adfinternal.controller.application;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.application.ViewHandler;
import javax.faces.application.ViewHandlerWrapper;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewDeclarationLanguage;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.View;
import oracle.adfinternal.controller.activity.TaskFlowReturnActivityLogic;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.PageFlowStack;
import oracle.adfinternal.controller.state.RequestState;
import oracle.adfinternal.controller.state.StateInstance;
import oracle.adfinternal.controller.state.StateManager;
import oracle.adfinternal.controller.util.UrlParams;
import oracle.adfinternal.controller.util.ViewIdUtils;

/**
 * The controller's JSF view handler. It hands the controller's own view ids
 * (<code>/adf.*</code>) to the request handlers, shows a view activity's
 * view id through the page its metadata names, and carries the state token
 * of the current view port in the URLs it makes.
 */
public class ViewHandlerImpl
  extends ViewHandlerWrapper
{
  /**
   * @param wrapped the view handler this one decorates
   */
  public ViewHandlerImpl(ViewHandler wrapped)
  {
    super(wrapped);
  }

  @Override
  public UIViewRoot createView(FacesContext context, String viewId)
  {
    if (viewId != null && viewId.startsWith("/adf."))
    {
      AdfcContext adfcContext = AdfcContext.getCurrentInstance();
      for (BaseRequestHandlerImpl handler : REQUEST_HANDLERS)
      {
        UIViewRoot root = handler.doCreateView(adfcContext, context, viewId);
        if (root != null)
          return root;
      }
      // the request was answered (a redirect or an error) without a view
      if (context.getResponseComplete())
      {
        UIViewRoot root = (UIViewRoot)context.getApplication().createComponent(UIViewRoot.COMPONENT_TYPE);
        root.setViewId(viewId);
        return root;
      }
    }
    return super.createView(context, viewId);
  }

  @Override
  public String deriveViewId(FacesContext context, String viewId)
  {
    String page = getPage(viewId);
    return (page != null) ? page : super.deriveViewId(context, viewId);
  }

  @Override
  public ViewDeclarationLanguage getViewDeclarationLanguage(FacesContext context, String viewId)
  {
    String page = getPage(viewId);
    return super.getViewDeclarationLanguage(context, (page != null) ? page : viewId);
  }

  @Override
  public String getActionURL(FacesContext context, String viewId)
  {
    return addStateToken(super.getActionURL(context, viewId));
  }

  @Override
  public String getRedirectURL(FacesContext context, String viewId,
                               Map<String, List<String>> parameters, boolean includeViewParams)
  {
    return addStateToken(super.getRedirectURL(context, viewId, parameters, includeViewParams));
  }

  /**
   * Returns the page a view id stands for: the page of the view activity of
   * the current task flow that has that view id.  A window's request without
   * a state token (a GET by URL) may name a view of the unbounded task flow
   * instead: the bounded task flows the window is in are abandoned.
   * @param viewId a JSF view id
   * @return the page, or null when the view id is no view activity's
   */
  static String getPage(String viewId)
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    if (adfcContext == null || viewId == null || viewId.startsWith("/adf."))
      return null;
    TaskFlowId taskFlowId = adfcContext.getCurrentTaskFlowId();
    String page = getPage(taskFlowId, viewId);
    RequestState requestState = adfcContext.getRequestState();
    if (page == null && taskFlowId != null && requestState.getSubmittedStateId() == null &&
        !requestState.isInitialRequest() && (page = getPage(null, viewId)) != null)
    {
      PageFlowStack stack = adfcContext.getCurrentViewPort().getPageFlowStack();
      while (!stack.peek().isAdfPageFlow())
      {
        TASK_FLOW_RETURN_LOGIC.abandonTaskFlow(adfcContext, stack.peek());
        stack.pop(adfcContext);
      }
    }
    return page;
  }

  private static String getPage(TaskFlowId taskFlowId, String viewId)
  {
    ActivityId activityId = ViewIdUtils.viewIdToActivityId(taskFlowId, viewId);
    Activity activity = (activityId == null) ? null : MetadataService.getInstance().getActivity(activityId);
    return (activity instanceof View) ? ((View)activity).getPageName() : null;
  }

  private static String addStateToken(String url)
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    StateInstance state = (adfcContext == null) ? null : adfcContext.getRequestState().getCurrentStateInstance();
    if (state == null)
      return url;
    try
    {
      return UrlParams.addUrlParam(UrlParams.removeUrlParam(url, StateManager.STATE_TOKEN),
                                   StateManager.STATE_TOKEN, state.getInstanceId());
    }
    catch (UnsupportedEncodingException e)
    {
      throw new FacesException(e);
    }
  }

  private static final TaskFlowReturnActivityLogic TASK_FLOW_RETURN_LOGIC = new TaskFlowReturnActivityLogic();

  private static final BaseRequestHandlerImpl[] REQUEST_HANDLERS =
  {
    new RemoteTaskFlowCallRequestHandler(),
    new RemoteTaskFlowCallReturnHandler(),
    new SavePointRestoreHandler(),
    new DialogRequestHandler()
  };
}
