package oracle.adfinternal.controller.application;

import java.util.Map;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.controller.v2.lifecycle.Lifecycle;
import oracle.adf.controller.v2.lifecycle.PagePhaseEvent;
import oracle.adf.controller.v2.lifecycle.PagePhaseListener;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.RequestState;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Keeps the controller's navigation state in step with the view JSF
 * restored: before the model of the request's view is prepared, the view id
 * of the restored view becomes the submitted view of the current view port,
 * so that routing starts from the view activity the user submitted; a GET
 * of a bookmarkable view has its bookmark dereferenced.
 * It runs once per request: the later Prepare Model phase of a view reached
 * by navigation is left alone.
 */
public class SyncNavigationStateListener implements PagePhaseListener
{
  /**
   * Synchronizes the submitted view before the first Prepare Model phase.
   */
  @Override
  public void beforePhase(PagePhaseEvent event)
  {
    if (event.getPhaseId() != Lifecycle.PREPARE_MODEL_ID)
    {
      return;
    }

    JsfInterface jsf = JsfInterface.getInstance();
    Map<String, Object> requestMap = jsf.getRequestMap();
    if (requestMap.containsKey(SYNCHRONIZED_KEY))
    {
      return;
    }
    requestMap.put(SYNCHRONIZED_KEY, Boolean.TRUE);

    String viewId = jsf.getRootViewId();
    if (viewId != null)
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: synchronizing navigation state with submitted view " + viewId);
      }
      AdfcContext adfcContext = AdfcContext.getCurrentInstance();
      adfcContext.getControllerState().setSubmittedViewId(adfcContext, viewId);

      // a GET of a bookmarkable view dereferences its bookmark
      RequestState requestState = adfcContext.getRequestState();
      ActivityId submitted = requestState.getSubmittedActivityId();
      if (submitted != null && !AdfvInterface.getInstance().isPostbackRequest())
      {
        Activity activity = MetadataService.getInstance().getActivity(submitted);
        if (activity instanceof View && ((View)activity).getBookmark() != null)
          requestState.setBookmarkDereference(((View)activity).getBookmark());
      }
    }
  }

  @Override
  public void afterPhase(PagePhaseEvent event)
  {
  }

  // Request attribute marking that the state was synchronized
  private static final String SYNCHRONIZED_KEY =
    SyncNavigationStateListener.class.getName() + ".synchronized";

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(SyncNavigationStateListener.class);
}
