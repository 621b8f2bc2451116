package oracle.adfinternal.controller.application;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.Bookmark;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.controller.v2.lifecycle.Lifecycle;
import oracle.adf.controller.v2.lifecycle.PagePhaseEvent;
import oracle.adf.controller.v2.lifecycle.PagePhaseListener;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adfinternal.controller.activity.ViewActivityLogic;
import oracle.adfinternal.controller.debug.ActivityBreakpointFacadeImpl;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.BookmarkRedirectRequest;
import oracle.adfinternal.controller.state.ControllerState;
import oracle.adfinternal.controller.state.RequestState;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;

/**
 * Special PagePhaseListener for (at least) two purposes:
 * 1) evaluateInputParameters
 * 2) implicit life cycle redirects
 */
public class PageParameterPagePhaseListener implements PagePhaseListener
{
  /**
   * Shared by every listener instance and request; only evaluateInputParameterForViewPort uses it,
   * while the other calls go through ViewActivityLogic.getInstance().
   */
  @CodeSharingSafe("MutableStaticField")
  private static ViewActivityLogic sViewLogic = new ViewActivityLogic();
    
  public void afterPhase(PagePhaseEvent phaseEvent)
  {
    
  }

  /**
   * This is used as a callback to evaluate input parameters and to handle
   * implicit lifecycle redirects.
   */
  @SuppressWarnings("unchecked")
  public void beforePhase(PagePhaseEvent phaseEvent)
  {
    // Callback at beginning of PREPARE_MODEL
    if (phaseEvent.getPhaseId() == Lifecycle.PREPARE_MODEL_ID)
    {
      AdfcContext adfcContext = AdfcContext.getCurrentInstance();
      RootViewPortContextImpl rootViewPort =
        adfcContext.getCurrentRootViewPort();
      RequestState requestState =
        adfcContext.getRequestState();
      
      // First, check to see if we should call evaluateInputParameterForViewPort
      if (rootViewPort != null)
      {
        // See whether the current view differs from the submitted view
        ActivityId currentViewId = rootViewPort.getViewActivityId();
        ActivityId submittedViewId = requestState.getSubmittedActivityId();
        // False when there is no current view. A non-null current ID against a null submitted ID
        // counts as changed, since equals(null) is false.
        boolean viewChanged = 
          (currentViewId != null) && !currentViewId.equals(submittedViewId);

        // See whether a redirect is outstanding
        boolean isRedirectOutstanding = 
          requestState.isNormalRedirectOutstanding() |
          requestState.isBookmarkRedirectOutstanding();

        // See whether we're in the midst of a PostBack
        boolean isPostback = AdfvInterface.getInstance().isPostbackRequest();

        // We call evaluateInputParameterForViewPort in the
        // following 3 scenarios:

        // (1) This is a normal GET request (not a PostBack) and there's no
        //     redirect outstanding.
        boolean noOutstandingRedirect = !isPostback && !isRedirectOutstanding;
        
        // (2) The view differs from the submitted one,
        //     while we're processing a PostBack
        boolean viewChangedPostback = viewChanged && isPostback;

        // (3) The view differs from the submitted one,
        //     while we're processing a task flow by URL request.
        boolean remoteInvoke = viewChanged && requestState.isTaskFlowUrlRequest();

        // Decide whether to call evaluateInputParameterForViewPort.
        if ((noOutstandingRedirect || viewChangedPostback || remoteInvoke) &&
             (!requestState.isInitialRedirectIssued() || remoteInvoke))
        {
          // Prior to evaluateInputParameterForViewPort, check to see if 
          // the viewActivity we are navigating to corresponds to a View
          // that has an explicit breakpoint set on it, and perform the
          // breakpoint handling if so.
          ControllerState controllerState = adfcContext.getControllerState();
          // Breakpoint marking needs both an ADF page flow and a known view; input parameters are
          // evaluated either way.
          if ((controllerState.inAdfPageFlow(adfcContext))
              && (currentViewId != null))
          {
            ActivityBreakpointFacadeImpl.markActivityBreakpointInternal(
              currentViewId);
          }
          // Evaluate the input parameters.
          evaluateInputParameterForViewPort(rootViewPort);
        }
      }

      // Second, see if there is any queued redirect
      ActivityId redirectActivity = requestState.getQueuedRedirectViewActivity();
      // A queued view redirect wins over a bookmark redirect; at most one of the two is issued per
      // call.
      if (redirectActivity != null)
      {
        // if so, then redirect
        rootViewPort.redirect(adfcContext, redirectActivity);
        rootViewPort.setNormalRedirectOutstanding(true);
      }     
      else
      {
        BookmarkRedirectRequest bookmarkRedirect = 
          requestState.getBookmarkRedirectRequest();
        if (bookmarkRedirect != null)
        {
          ViewActivityLogic.getInstance().doBookmarkRedirect(adfcContext,
                                                             bookmarkRedirect.getActivityId(),
                                                             bookmarkRedirect.getBookmark());
        }    
      }
      
      // Third (and finally) see if there is any existing bookmark
      // dereference that may need to be handled here.
      Bookmark bookmarkDereference = requestState.getBookmarkDereference();
          // Runs whether or not a redirect was issued above.
          if (bookmarkDereference != null)
          {
        ViewActivityLogic.getInstance().handleBookmarkDereference(bookmarkDereference);
          }
    }    
    // Callback at beginning of PREPARE_RENDER
    else if (phaseEvent.getPhaseId() == Lifecycle.PREPARE_RENDER_ID)
    {
      // PREPARE_RENDER work applies only to partial page requests; full requests fall through with
      // nothing done.
      boolean isPartialPageRequest =
        AdfvInterface.getInstance().isPartialPageRequest();
      if (isPartialPageRequest)
      {
        AdfcContext adfcContext = AdfcContext.getCurrentInstance();
        RequestState requestState = 
          adfcContext.getRequestState();
        // Plain | evaluates both getters; the result is the same as with ||.
        boolean isRedirectOutstanding =
          requestState.isNormalRedirectOutstanding() |
          requestState.isBookmarkRedirectOutstanding();
        boolean sessionInvalidated = 
          requestState.isSessionInvalidated();
        boolean responseComplete = 
          JsfInterface.getInstance().isResponseComplete();

        // Bookmark parameters are refreshed only when this response will render the current page:
        // no redirect pending, session still valid, response not completed.
        if (!isRedirectOutstanding && 
            !sessionInvalidated &&
            !responseComplete)
        {
          RootViewPortContextImpl rootViewPort = 
            adfcContext.getCurrentRootViewPort();
          
          if (rootViewPort != null)
          {
            // See whether the current view differs from the submitted view
            ActivityId currentViewId = rootViewPort.getViewActivityId();
            ActivityId submittedViewId = requestState.getSubmittedActivityId();
            boolean viewChanged = 
              (currentViewId != null) && !currentViewId.equals(submittedViewId);
            // Only when the partial request stays on the submitted view; a changed view is left
            // alone here.
            if (!viewChanged)
            {
              // peek() requires a non-empty page flow stack on the root view port.
              boolean isInAdfPageFlow = 
                rootViewPort.getPageFlowStack().peek().isAdfPageFlow();
              if (isInAdfPageFlow)
              {
                // Looked up among the activities of the current ADF page flow; a view ID not found
                // there yields null and no update.
                Activity activity =
                  MetadataService.getInstance().
                    getAdfPageFlow().getActivities().get(currentViewId);
                if (activity != null)
                {
                  View view = (View)activity.getMetadataObject();
                  Bookmark bookmark = view.getBookmark();
                  if (bookmark != null)
                  {
                    ViewActivityLogic.getInstance().updateBookmarkParams(adfcContext, bookmark);
                  }
                }
              }
            }  
          }
        }
      }

    }
  }

  /**
   * Evaluate the input parameters for the view activity of the given
   * view port.
   */
  private static void evaluateInputParameterForViewPort(ViewPortContextImpl viewPort)
  {
    ActivityId viewActivityId = viewPort.getViewActivityId();
    // Each missing piece (view ID, activity, "view" type, metadata object) ends the method quietly
    // with no input parameter handling.
    if (viewActivityId != null) 
    {
      MetadataService mds = MetadataService.getInstance();
      Activity viewActivity = mds.getActivity(viewActivityId);
      // The type check guards the cast to View below; other activity types are skipped.
      if ((viewActivity != null) && (viewActivity.getType().equals("view")))
      {
        View view = (View)viewActivity.getMetadataObject();
        
        if(view != null) 
          sViewLogic.handleInputParameters(view);
      }
    }  
  }   
}
