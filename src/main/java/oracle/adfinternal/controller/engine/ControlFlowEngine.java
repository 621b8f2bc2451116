package oracle.adfinternal.controller.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.application.NavigationCase;
import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.servlet.http.HttpServletResponse;

import oracle.adf.controller.AdfcUnsupportedOperationException;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.activity.ActivityLogicException;
import oracle.adf.controller.activity.UnknownActivityTypeException;
import oracle.adf.controller.internal.AdfcActivityProvider;
import oracle.adf.controller.internal.AdfcNavigationHandler;
import oracle.adf.controller.internal.AdfcNavigationHandlerAdapter;
import oracle.adf.controller.internal.security.AuthenticationRequiredException;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.AdfcNode;
import oracle.adf.controller.metadata.model.Bookmark;
import oracle.adf.controller.metadata.model.ControlFlowCase;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TransactionType;
import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.security.AuthorizationException;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.view.rich.context.DirtyPageHandler;
import oracle.adfinternal.controller.activity.ActivityLogic;
import oracle.adfinternal.controller.activity.ActivityLogicFactory;
import oracle.adfinternal.controller.activity.RoutingState;
import oracle.adfinternal.controller.activity.SavePointRestoreActivityLogic;
import oracle.adfinternal.controller.activity.TaskFlowCallActivityLogic;
import oracle.adfinternal.controller.activity.TaskFlowReturnActivityLogic;
import oracle.adfinternal.controller.debug.ActivityBreakpointFacadeImpl;
import oracle.adfinternal.controller.security.AuthenticationHandler;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.NavigationConfirmationToken;
import oracle.adfinternal.controller.state.PageFlowStack;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.RequestState;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.state.SingleViewDialogViewPortImpl;
import oracle.adfinternal.controller.state.SuspendedDialogState;
import oracle.adfinternal.controller.state.SuspendedInvokeState;
import oracle.adfinternal.controller.state.SuspendedNavigationState;
import oracle.adfinternal.controller.state.SuspendedState;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.OutcomeUtils;
import oracle.adfinternal.controller.util.SecurityUtils;
import oracle.adfinternal.controller.util.ServiceUtil;
import oracle.adfinternal.controller.util.StateUtils;
import oracle.adfinternal.controller.util.TimedEvent;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.diagnostic.DiagnosticValue;
import oracle.adfinternal.controller.util.model.AdfmInterface;
import oracle.adfinternal.controller.util.model.DCFrame;
import oracle.adfinternal.controller.util.model.DataBindingActivity;

/**
 * The main engine for processing task flow definitions.  It invokes
 * task flows, returns from remote task flows, restores save points and
 * performs control flow routing starting from a given activity.
 *
 * <p> The engine makes use of the ActivityLogicFactory to get the
 * implementation of an activity type (i.e., task-flow-call is implemented by
 * TaskFlowCallActivityLogic).</p> 
 *
 * <p> Navigation is centralized in this class.  Exceptions raised while
 * executing activities are routed to the exception handlers of the
 * task flows on the page flow stack.</p>
 **/

public final class ControlFlowEngine {

  private ControlFlowEngine() {
  }

  /**
   * @return The ControlFlowEngine instance.
   **/
  public static ControlFlowEngine getInstance() {
    return sInstance;
  }

  /**
   * Returns false without routing when there is no current view port or no submitted activity.
   */
  public boolean performControlFlow(AdfcContext adfcContext,
                                    String fromAction,
                                    String outcome) {
    boolean result = false;
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    if (viewPort != null) {
      ActivityId startingActivity =
        viewPort.getSubmittedActivityId(adfcContext);
      if (startingActivity != null) {
        //  Logging
        if (LOG.isFine()) {
          String msg =
            String.format("ADFc: Performing control flow " +
                          "routing [outcome, fromAction, startingActivity] " +
                          "= [%s, %s, %s]",
                          outcome, fromAction, startingActivity.toString());
          LOG.fine(msg);
        }

        result = routeFromActivity(adfcContext, startingActivity,
                                   fromAction, outcome);
        //  Logging
        if (LOG.isFine()) {
          LOG.fine("ADFc: Control flow routing complete, result = " +
                   result);
        }
      }
    }
    return result;
  }


  public boolean invokeTaskFlow(final AdfcContext adfcContext,
                                final String returnUrl,
                                final TaskFlowId taskFlowId,
                                final Map<String, Object> inParams,
                                final DCFrame parentDcFrame,
                                final boolean doUrlParamConversion,
                                final boolean checkSafe) {
    boolean result = false;

    TaskFlowCallActivityLogic entryLogic = null;

    try {
      // retrieve the activity implementation for a task flow call
      entryLogic =
          (TaskFlowCallActivityLogic)ActivityLogicFactory.getActivityImplementation("task-flow-call");
    } catch (UnknownActivityTypeException e) {
      LOG.severe("URL_INVOKE_FAILED", e);
      return false;
    }

    // Starts with no current activity, so cancelNavigationCheck never cancels the first hop of the
    // invoked flow.
    RoutingState routingState = new RoutingStateImpl(null, null, null);

    try {
      // The URL check runs only when checkSafe is set. A refusal answers 403 and reports nothing
      // reached.
      if (checkSafe) {
        // Check if this task flow is allowed to be invoked by URL
        if (!SecurityUtils.invokeURLAllowed(taskFlowId)) {
          JsfInterface.getInstance().sendResponseError(HttpServletResponse.SC_FORBIDDEN);
          return false;
        }
      }
      
      entryLogic.invokeTaskFlow(adfcContext, routingState, returnUrl,
                                taskFlowId, inParams, parentDcFrame,
                                doUrlParamConversion);
    } catch (AuthenticationRequiredException e) {
      // Every argument of this call is stored on the suspended state handed to
      // AuthenticationHandler. The caller gets false.
      RequestState requestState = adfcContext.getRequestState();
      SuspendedState suspend =
        new SuspendedInvokeState(routingState, requestState);
      suspend.setReturnUrl(returnUrl);
      suspend.setTaskFlowId(taskFlowId);
      suspend.setInParams(inParams);
      suspend.setParentDcFrame(parentDcFrame);
      suspend.setDoUrlParamConversion(doUrlParamConversion);
      AuthenticationHandler.authenticate(suspend);
      return false;
    } catch (Exception exp) {
      // Failures of the invocation itself go to exception handlers. Failures during the routing
      // that follows are not handled here.
      return handleException(adfcContext, exp);
    }

    try {
      result = doRouting(adfcContext, routingState, true);
    } catch (RuntimeException re) {
      // RuntimeExceptions pass unchanged; checked ones become ROUTING_FAILED controller
      // exceptions.
      throw re;
    } catch (Exception e) {
      throw Utils.createAndLogControllerException(ExceptionKey.ROUTING_FAILED,
                                                  e, e.getMessage());
    }
    return result;
  }


  public boolean invokeDialogTaskFlow(final AdfcContext adfcContext,
                                      final ActivityId taskFlowCallId,
                                      final TaskFlowId taskFlowId,
                                      final Map<String, Object> inParams,
                                      final DCFrame parentDcFrame) {
    boolean result = false;

    TaskFlowCallActivityLogic entryLogic = null;

    try {
      // retrieve the activity implementation for a task flow call
      entryLogic =
          (TaskFlowCallActivityLogic)ActivityLogicFactory.getActivityImplementation("task-flow-call");
    } catch (UnknownActivityTypeException e) {
      LOG.severe("DIALOG_INVOKE_FAILED", e);
      return false;
    }


    // The dialog's task flow call id becomes the current activity of routing.
    RoutingState routingState =
      new RoutingStateImpl(taskFlowCallId, null, null);
    try {
      entryLogic.invokeTaskFlow(adfcContext, routingState, null, taskFlowId,
                                inParams, parentDcFrame, false);
    } catch (AuthenticationRequiredException e) {
      RequestState requestState = adfcContext.getRequestState();
      SuspendedState suspend =
        new SuspendedDialogState(routingState, requestState);
      suspend.setActivityId(taskFlowCallId);
      // Dialog invocations have no return URL and no URL parameter conversion, the same as the
      // invokeTaskFlow call above.
      suspend.setReturnUrl(null);
      suspend.setTaskFlowId(taskFlowId);
      suspend.setInParams(inParams);
      suspend.setParentDcFrame(parentDcFrame);
      suspend.setDoUrlParamConversion(false);
      AuthenticationHandler.authenticate(suspend);
      return false;
    } catch (Exception exp) {
      return handleException(adfcContext, exp);
    }

    // Page flow scope of the invoked task flow, taken before routing
    Map<String, Object> pageFlowScopeMap = adfcContext.getCurrentViewPort()
                                                      .getPageFlowScopeMap(adfcContext);

    try {
      result = doRouting(adfcContext, routingState, true);
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw Utils.createAndLogControllerException(ExceptionKey.ROUTING_FAILED,
                                                  e, e.getMessage());
    }

    // Get the initial dialog parameters
    Map<String, Object> dialogParams =
      AdfvInterface.getInstance().getInitialDialogParameters();

    // Add the initial parameters to page flow scope
    // (but only for a bounded task flow)
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    // The view port is read after routing, so the test uses the top of the stack as routing left
    // it.
    boolean isUnboundedTaskFlow =
        viewPort.getPageFlowStack().peek().isAdfPageFlow();
    if (!isUnboundedTaskFlow) {
      // Dialog parameters overwrite page flow scope entries of the same name. The marker below is
      // set only together with them.
      pageFlowScopeMap.putAll(dialogParams);
      pageFlowScopeMap.put("org.apache.myfaces.trinidadinternal.DialogUsedRK",
                           Boolean.TRUE);
    }

    return result;
  }


  public boolean returnFromRemoteProcess(AdfcContext adfcContext,
                                         TaskFlowId processId,
                                         String outcome,
                                         Map<String, Object> returnParams) {
    boolean result = false;
    TaskFlowReturnActivityLogic returnLogic = null;
    try {
      // retrieve the activity implementation for a task flow return
      returnLogic =
          (TaskFlowReturnActivityLogic)ActivityLogicFactory.getActivityImplementation("task-flow-return");
    } catch (UnknownActivityTypeException e) {
      LOG.severe("REMOTE_RETURN_FAILED", e);
      return false;
    }

    RoutingState routingState = new RoutingStateImpl(null, null, null);
    // Exceptions from the return logic are not routed to exception handlers; they reach the caller
    // as thrown.
    returnLogic.returnFromRemoteTaskFlow(adfcContext, routingState, processId,
                                         outcome, returnParams);

    try {
      result = doRouting(adfcContext, routingState, true);
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw Utils.createAndLogControllerException(ExceptionKey.ROUTING_FAILED,
                                                  e, e.getMessage());
    }
    return result;
  }

  
  public boolean invokeSavePointRestore(final AdfcContext adfcContext,
                                        final String savePointId) {
    boolean result = false;

    SavePointRestoreActivityLogic entryLogic = null;

    try {
      // retrieve the activity implementation for a save point restore
      entryLogic =
          (SavePointRestoreActivityLogic)ActivityLogicFactory.getActivityImplementation("save-point-restore");
    } catch (UnknownActivityTypeException e) {
      LOG.severe("URL_INVOKE_FAILED", e);
      return false;
    }

    RoutingState routingState = new RoutingStateImpl(null, null, null);

    try {
      // There is no AuthenticationRequiredException branch here, so every failure of the restore
      // goes to handleException.
      entryLogic.restoreSavePoint(adfcContext, routingState, savePointId);
    } catch (Exception exp) {
      return handleException(adfcContext, exp);
    }

    try {
      result = doRouting(adfcContext, routingState, true);
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw Utils.createAndLogControllerException(ExceptionKey.ROUTING_FAILED,
                                                  e, e.getMessage());
    }
    return result;
  }


  /**
   * Get the activity id used by the ADF Controller to perform navigation.
   * @param adfcContext The AdfcContext instance.
   * @param fromActivity Activity id used by the ADF Controller when
   *                     starting navigation.
   * @param fromAction The action associated with the action that initiated
   *                   navigation.
   * @param outcome The result of the action handler.
   * @return The ActivityId of the activity routed to,
   *         or null if routing failed.
   **/
  public ActivityId getRoute(AdfcContext adfcContext,
                             ActivityId fromActivity,
                             String fromAction, String outcome) {

    // Perform routing on a Fake RoutingState without executing
    // any activity.
    RoutingStateImpl fake =
      new RoutingStateImpl(fromActivity, fromAction, outcome);
    ActivityId destination = null;
    try {
      // Neither handles exceptions nor executes anything. Any exception yields null.
      doRouting(adfcContext, fake, false, false);
      destination = fake.getCurrentActivity();
    } catch (Exception e) {
      destination = null;
    }
    return destination;
  }


  /**
   * Routes from the given activity with exception handling on. RuntimeExceptions pass unchanged;
   * checked ones become ROUTING_FAILED.
   */
  public boolean routeFromActivity(AdfcContext adfcContext,
                                   ActivityId fromActivity,
                                   String fromAction, String outcome) {
    RoutingStateImpl routingState = new RoutingStateImpl(fromActivity,
                                                         fromAction,
                                                         outcome);
    try {
      return doRouting(adfcContext, routingState, true);
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception exp) {
      throw Utils.createAndLogControllerException(ExceptionKey.ROUTING_FAILED,
                                                  exp, exp.getMessage());
    }
  }

  /**
   * Handle authentication during navigation.
   *
   * @param adfcContext The ADF Controller request context.
   * @param routingState The routing state at the time authentication is
   * required.
   * @param nextActivity The activity id for the protected resource.
   * @return Boolean True if authentication is handled and control flow
   *         routing is interrupted.
   */
  private boolean handleAuthenticationException(AdfcContext adfcContext,
                                                RoutingState routingState,
                                                ActivityId nextActivity) {

    // Stored as the next activity before the state is suspended, so the saved routing state points
    // at the protected activity itself.
    routingState.setNextActivity(nextActivity);

    RequestState requestState = adfcContext.getRequestState();
    SuspendedState suspend =
      new SuspendedNavigationState(routingState, requestState);
    return AuthenticationHandler.authenticate(suspend);
  }

  /**
   * Handle an exception that occurred during task flow processing.
   * @param adfcContext The AdfcContext instance.
   * @param exp The exception.
   * @return boolean True if a view was reached.
   **/
public boolean handleException(AdfcContext adfcContext, Exception exp) {
    boolean activityReached = false;

      // A null exception is ignored and reports no view reached.
      if (exp==null) {
        return false;
      } else if (LOG.isFine()) {
        LOG.fine("ADFc: Handling exception [" + exp.getMessage() + "]");
      }

      //------------------------------------------------------------
      //  Store the top most exception - used by the exception view to
      //  provide additional information.
      //------------------------------------------------------------
      ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
      viewPort.setException(exp);

      //------------------------------------------------------------
      // Search the task flow stack for an exception handler
      //------------------------------------------------------------
      PageFlowStack stack = viewPort.getPageFlowStack();
      // Should never happen: if there is an exception, there should always be
      // a page flow stack

      if (stack.size() == 0) {
          // An empty stack has no handler to search, so even a RuntimeException is wrapped as
          // UNHANDLED_EXCEPTION.
          throw Utils.createAndLogControllerException(ExceptionKey.UNHANDLED_EXCEPTION,
                                                exp);
      }

      // The scan goes top down and stops at the first entry entered through a dialog task flow
      // call. That entry and everything beneath it are not searched, not even that entry's own
      // handler.
      if (!viewPort.isRootViewPort()) {
          // the view port is a contextual view port.  Do not consider
          // exception handlers in the viewport that are delegated to a dialog
          // (isolated) child viewport.
          boolean exceptionHandlerExist = false;

          MetadataService metadataService = MetadataService.getInstance();
          for (int index = stack.size()-1; index >= 0; index--) {
              PageFlowStackEntry stackEntry = stack.getEntry(index);
              ActivityId tfCallActivityId = stackEntry.getTaskFlowCallActivityId();
              if (tfCallActivityId != null) {
                  // This entry was entered by a task flow call - check if it
                  // is a dialog call
                  Activity callActivity = metadataService.getActivity(tfCallActivityId);
                  TaskFlowCall taskFlowCall = (TaskFlowCall)callActivity.getMetadataObject();
                  if (taskFlowCall.runAsDialog()) {
                      // the exception is caught by the dialog
                      break;
                  }
              }
              PageFlow pageFlow = getPageFlow(stackEntry);
              ActivityId exceptionHandler = pageFlow.getExceptionHandlerId();
              if (exceptionHandler != null) {
                  exceptionHandlerExist = true;
                  break;
              }
          } // for

          if (!exceptionHandlerExist) {
              // no exception handler found - throw the exception wrapped
              // in an unhandled exception, but if it is a runtime
              // exception re-throw it as is.
              for (int index = stack.size()-1; index >= 0; index--) {
                  PageFlowStackEntry stackEntry = stack.getEntry(index);
                  if (stackEntry.isViewReached()) {
                      // Do not pop off task flow entries whose
                      // invocation has completed.
                      break;
                  }
                  // abandon the task flow
                  TASK_FLOW_RETURN_LOGIC.abandonTaskFlow(adfcContext, stackEntry);
                  stack.pop(adfcContext);
              } // for

              if (LOG.isFine()) {
                  LOG.fine("ADFc: No exception handler found.");
              }
              // RuntimeExceptions leave unchanged; checked exceptions are wrapped as
              // UNHANDLED_EXCEPTION.
              if (exp instanceof RuntimeException) {
                  throw (RuntimeException)exp;
              }
              throw Utils.createAndLogControllerException(ExceptionKey.UNHANDLED_EXCEPTION,
                                                    exp);
          }
      } // if viewport is contextual

      // Snapshot for checkForBadState, which looks for a stack that changed while the view id
      // stayed the same.
      int startingStackSize = stack.size();
      ActivityId startingViewActivity = viewPort.getViewActivityId();
      // Each pass either calls the handler of the top entry and returns, pops one entry and
      // continues, or throws. The loop ends because every pass that continues shrinks the stack.
      while (true) {
          ActivityId exceptionHandler = null;
          PageFlowStackEntry stackEntry = null;

          if (stack.size() > 0) {
              stackEntry = stack.peek();
              PageFlow pageFlow  = getPageFlow(stackEntry);
              exceptionHandler = pageFlow.getExceptionHandlerId();
          }

          if (exceptionHandler != null) {
              // We have an exception handler.  Call it.
              RoutingStateImpl routingState = new RoutingStateImpl(null, null, null);
              routingState.setNextActivity(exceptionHandler);

              try {
                  if (LOG.isFine()) {
                      LOG.fine(String.format("ADFc: Passing control to exception handler '%s'",
                                             exceptionHandler.toString()));
                  }
                  // Routed with handleException false, so a failing handler lands in the catch
                  // below instead of being handled inside doRouting.
                  activityReached = doRouting(adfcContext, routingState, false);
                  // A handler that ran without throwing counts as reaching a view, whatever
                  // doRouting returned.
                  activityReached = true;
              } catch (Exception e) {
                  //
                  // The exception handler threw an exception.  Search for a new one.
                  //
                  if (LOG.isFine()) {
                      LOG.fine("ADFc: Exception handler threw exception [" + e.getMessage() + "]");
                  }
                  if (stackEntry != null && !stackEntry.isAdfPageFlow()) {
                      //
                      // Task flow acting as the exception handler threw an exception.
                      // Pop the failed task flow off the stack so we can get to the next exception handler
                      //
                      TASK_FLOW_RETURN_LOGIC.abandonTaskFlow(adfcContext, stackEntry);
                      stack.pop(adfcContext);
                      // The recursion handles the handler's exception, not the original one,
                      // against the shortened stack. Its result becomes this call's result after
                      // checkForBadState.
                      activityReached = handleException(adfcContext, e);
                  } else {
                      // ADF page flow threw an exception.  No more unwinding.
                      if (exp instanceof AuthorizationException) {
                          // Tested on the original exception, not on the handler's. An
                          // unauthorized access whose handler in the ADF page flow fails becomes a
                          // 401 reply and counts as reached.
                          if (LOG.isFine()) LOG.fine("ADFc: Unauthorized access");
                          JsfInterface.getInstance().sendResponseError(HttpServletResponse.SC_UNAUTHORIZED);
                          return true;
                      }
                      // Apart from the 401 case, it is the handler's exception that reaches the
                      // caller, not the original.
                      checkForBadState(startingStackSize,
                                       startingViewActivity,
                                       viewPort);
                      if (e instanceof RuntimeException) {
                          throw (RuntimeException)e;
                      }
                      throw Utils.createAndLogControllerException(ExceptionKey.UNHANDLED_EXCEPTION,
                                                            e);
                  }
              }
              checkForBadState(startingStackSize,
                               startingViewActivity,
                               viewPort);
              return activityReached;
          } // if exception handler defined for the stack entry

          //
          // Pop the stack and look for more exception handlers.  If we are at the bottom
          // of unbounded task flow stack entry, at a dialog task flow call or in a
          // single view dialog view port and we failed to find an exception handler
          // treat this as an unhandled exception.
          //
          boolean atUnboundedTaskFlow = (stack.size() == 1) &&
                                        (stack.peek().getTaskFlowDefinitionId() == null);
          boolean atDialogTaskFlowCall = false;
          boolean inSingleViewDialog = viewPort instanceof SingleViewDialogViewPortImpl;
          
          if (!atUnboundedTaskFlow && stackEntry != null) {
            ActivityId tfCallActivityId = stackEntry.getTaskFlowCallActivityId();
            if (tfCallActivityId != null) {
              MetadataService metadataService = MetadataService.getInstance();
              Activity callActivity =
                metadataService.getActivity(tfCallActivityId);
              TaskFlowCall taskFlowCall =
                (TaskFlowCall)callActivity.getMetadataObject();
              atDialogTaskFlowCall = taskFlowCall.runAsDialog();
            }
          }

          // Unwinding stops at the last entry of a flow with no definition id, at an entry entered
          // through a dialog call, in a single view dialog view port, and on an empty stack.
          if (stackEntry != null && !atUnboundedTaskFlow && !atDialogTaskFlowCall && !inSingleViewDialog) {
              // There is at least one more task flow on the stack -- unwind it
              if (LOG.isFine()) {
                  String tfId = stackEntry.getTaskFlowDefinitionId().toString();
                  String msg = String.format("ADFc popping task flow %s looking for " +
                                             "an exception handler.", tfId);
                  LOG.fine(msg);
              }

              //------------------------------------------------------------------
              // Unwind the stack entry
              //------------------------------------------------------------------
              TASK_FLOW_RETURN_LOGIC.abandonTaskFlow(adfcContext, stackEntry);
              PageFlowStackEntry poppedEntry = stack.pop(adfcContext);

              // The view port returns to the calling view only when that view belongs to the task
              // flow definition of the popped entry; otherwise the view is left as is.
              ActivityId newViewActivityId = getReturnedToViewId(poppedEntry);

              if (newViewActivityId != null) {
                  viewPort.setViewActivityId(adfcContext, newViewActivityId);
              }
          } else {
              //  No exception handler was found.  Rethrow the original exception.
              
              if(LOG.isFine())
                  LOG.fine("ADFc: No exception handler found by exception handling logic, rethrowing original exception.");

              // Authorization failures end as a 401 error response and count as handled; nothing
              // is thrown.
              if (exp instanceof AuthorizationException) {
                  if (LOG.isFine()) LOG.fine("ADFc: Unauthorized access");
                  JsfInterface.getInstance().sendResponseError(HttpServletResponse.SC_UNAUTHORIZED);
                  return true;
              }
              checkForBadState(startingStackSize, startingViewActivity, viewPort);
              if (exp instanceof RuntimeException) {
                  throw (RuntimeException)exp;
              }
              throw Utils.createAndLogControllerException(ExceptionKey.UNHANDLED_EXCEPTION,
                                                          exp);
          } // if stack has more entries
      } // infinite loop
  }

  //
  // Log an error when exception handling changed the page flow stack but
  // the view port still shows the view that was current when the
  // exception was handled.
  //
  private void checkForBadState(int startingStackSize,
                                ActivityId startingViewActivity,
                                ViewPortContextImpl viewPort) {
    PageFlowStack stack = viewPort.getPageFlowStack();
    // Compares view ids, not activity ids. For example, the stack went from 3 entries to 2 but the
    // view id is still the starting one, which logs BAD_EXCEPTION_HANDLER_NAVIGATION. A null
    // starting view never logs.
    if (stack.size() != startingStackSize) {
      // possible bad state - check if we have continued to the view at
      // the top of the startingStack
      String currentViewId = viewPort.getViewId();
      if (startingViewActivity != null &&
          startingViewActivity.getViewId().equals(currentViewId)) {
        LOG.severe("BAD_EXCEPTION_HANDLER_NAVIGATION",
                   startingViewActivity.toString());
      }
    }
  }

  

  /**
   * Returns the calling view of the popped entry only when both ids are present and the view lies
   * in the popped entry's task flow definition; otherwise returns null.
   */
  private ActivityId getReturnedToViewId(PageFlowStackEntry poppedEntry) {
    ActivityId newViewActivityId = null;
    ActivityId callingViewId = poppedEntry.getCallingViewActivity();
    TaskFlowId taskFlowId = poppedEntry.getTaskFlowDefinitionId();
    if (taskFlowId != null && callingViewId != null &&
        taskFlowId.equals(callingViewId.getTaskFlowId())) {
      // a view initiated the top-most stack entry so return to that view
      // as a result of unwinding the stack
      newViewActivityId = callingViewId;
    }
    return newViewActivityId;
  }


  // Get the page flow representing the entry.
  private PageFlow getPageFlow(PageFlowStackEntry entry) {
    MetadataService metadataService = MetadataService.getInstance();
    PageFlow pageFlow = null;
    if (entry.isAdfPageFlow()) {
      pageFlow = metadataService.getAdfPageFlow();
    } else {
      pageFlow = metadataService.getTaskFlowDefinition(entry.getTaskFlowDefinitionId());
    }
    return pageFlow;
  }


  /**
   * Perform control-flow routing.
   * @param adfcContext The ADFC context object.
   * @param routingState The RoutingState object containing information
   *        about where to start control flow routing.
   * @param handleException boolean If false, any exception encountered
   *        during routing is thrown to the caller.  If true, the
   *        ControlFlowEngine will try to find an exception handler to
   *        present to the user.
   * @returns Boolean true if an activity was reached.
   * @throws Exception @link RuntimeException if the exception cannot be
   *         handled by a handler.
   */
  public boolean doRouting(AdfcContext adfcContext,
                           RoutingState routingState,
                           boolean handleException)
    throws Exception {
    // The public entry point always executes the activities it routes to.
    return doRouting(adfcContext, routingState, handleException, true);
  }

  
  private boolean doRouting(AdfcContext adfcContext,
                            RoutingState routingState,
                            boolean handleException,
                            boolean execute)
    throws Exception {
    FacesContext facesContext = FacesContext.getCurrentInstance();
    //  Continuously execute activities until one of the following conditions
    //  is true:
    //  1.  Routing is complete (activity calls routingState.setRoutingComplete).
    //  2.  There is no more activities to execute
    //  3.  The user response has been completed (via a call to redirect, forward,
    //      send error, ...)
    //
    if (LOG.isFine()) {
      LOG.fine(String.format("ADFc: Routing State: current outcome='%s'; " +
                             "current fromAction='%s', routing complete='%s'",
                             routingState.getCurrentOutcome(),
                             routingState.getCurrentFromAction(),
                             routingState.getRoutingComplete()));
    }

    // The FacesContext is read once. A redirect, forward or error sent by an activity ends the
    // loop through getResponseComplete even if routing was not marked complete.
    while (!routingState.getRoutingComplete() &&
           !facesContext.getResponseComplete()) {
      ActivityId nextActivity = getNextActivityId(adfcContext, routingState);
      if (nextActivity != null) {
        if (LOG.isFinest()) {
          LOG.finest(String.format("ADFc: Looking for activity '%s'",
                                   nextActivity));
        }
        Activity activity = getActivity(adfcContext, nextActivity, routingState);
        if (activity != null) {
          ActivityLogic activityImpl = null;
          try {
            activityImpl = ActivityLogicFactory.getActivityImplementation(activity.getType());
            Object metadata = activity.getMetadataObject();
            // Reported as an incident, then thrown. This throw is outside the executeActivity try,
            // so it is not passed to exception handlers here.
            if (metadata == null) {
              //
              // The activity definition is not available.  Report it
              // as an incident.
              //
              ActivityLogicException alex =
                Utils.createAndLogActivityLogicException(ExceptionKey.NO_ACTIVITY_METADATA,
                                                         null,
                                                         activity.getId());
              reportActivityMetadataNotFound(alex, activity.getId(),
                                             routingState);
              throw alex;
            }

            // Checked before the routing state is changed. A cancelled navigation leaves the
            // current activity as it was, and doRouting returns true without executing anything.
            if (cancelNavigationCheck(adfcContext,
                                      routingState.getCurrentActivity(),
                                      nextActivity,
                                      activity,
                                      routingState.getCurrentFromAction(),
                                      routingState.getCurrentOutcome())) {
              //  Interrupt the control flow routing.
              if (LOG.isFine()) {
                LOG.fine("ADFc: Interrupting control flow routing - navigation cancelled");
              }
              return true;
            }

            // Clearing the preset next activity before executing is what moves the loop forward.
            // getNextActivityId returns any non-null preset next activity first, so an activity
            // that sets none would otherwise be resolved again.
            routingState.setNextActivity(null);
            routingState.setCurrentActivity(activity.getId());
            // Marked reached before execution. Only the exception path below overwrites this, with
            // whether the exception handler reached a view.
            routingState.setActivityReached(true);

            if (execute) {
              if (LOG.isFine()) {
                LOG.fine(String.format("ADFc: Executing '%s' activity, activityId='%s'", activity.getType(),
                                       activity.getId()));
              } 
              adfcContext.getRequestState().setCurrentActivity(activity.getId());

              if (LOG.isFine()) {
                LOG.fine(String.format("ADFc: Routing State: current outcome='%s'; " +
                                       "current fromAction='%s', routing complete='%s'",
                                       routingState.getCurrentOutcome(),
                                       routingState.getCurrentFromAction(),
                                       routingState.getRoutingComplete()));
              }

              if (handleException) {
                try {
                  executeActivity(adfcContext, activityImpl, activity,
                                  routingState, metadata);
                } catch (AuthenticationRequiredException e) {
                  // Authentication interrupts routing; doRouting returns the result of
                  // authenticate.
                  return handleAuthenticationException(adfcContext,
                                                       routingState,
                                                       activity.getId());
                } catch (Exception exp) {
                  //  Catch the exception that was not caught by the activity implementation
                  //  and search for an exception handler.  Routing ends here.
                  //
                  boolean viewReached = handleException(adfcContext, exp);
                  // The handler search decides whether an activity was reached, and routing ends
                  // either way.
                  routingState.setActivityReached(viewReached);
                  routingState.setRoutingComplete(true);
                }
              } else {
                //  Let the exception propagate to the caller.
                executeActivity(adfcContext, activityImpl, activity,
                                routingState, metadata);
              }

              // Logging

              if (LOG.isFine()) {
                String msg =
                  String.format("ADFc: activity results [outcome, " +
                                "nextActivity, activityReached, " +
                                "routingComplete] = [%s, %s, %s, %s]",
                                routingState.getCurrentOutcome(),
                                routingState.getNextActivity(),
                                routingState.getActivityReached(),
                                routingState.getRoutingComplete());
                LOG.fine(msg);
              }
            } else {
              // Without execution only the first resolved activity is recorded and routing stops,
              // so getRoute sees exactly one hop.
              routingState.setRoutingComplete(true);
            }
          } catch (UnknownActivityTypeException e) {
            throw Utils.createAndLogActivityLogicException(ExceptionKey.UNKNOWN_ACTIVITY_TYPE,
                                                           e);
          }
        } else {
          ActivityLogicException alex =
            Utils.createAndLogActivityLogicException(ExceptionKey.NO_ACTIVITY_METADATA,
                                                     null, nextActivity);
          reportActivityMetadataNotFound(alex, nextActivity, routingState);
          throw alex;
        }
      } else {
        //
        //  No more rules apply.  Treat this as a normal condition and simply end routing.
        //
        if (LOG.isFine()) {
          LOG.fine("ADFc: Unable to determine next activity");

        }
        dumpNavigationInfo();
        // Running out of rules is not an error. The result is whatever activityReached was before,
        // false if nothing was reached.
        routingState.setRoutingComplete(true);
      }
    }
    return routingState.getActivityReached();
  }


  /**
   * Runs only at finest level. Default cases of the rules are not listed.
   */
  private void dumpNavigationInfo() {
    if (LOG.isFinest()) {
      String sep = System.lineSeparator();
      StringBuilder info = new StringBuilder();
      info.append("Navigation Rules").append(sep);
      PageFlow currentPageFlow = StateUtils.getCurrentPageFlow();
      if (currentPageFlow == null) {
        info.append("No current page flow!");
      } else {
        Map<ActivityId, ControlFlowRule> controlFlowRules = currentPageFlow.getControlFlowRules();
        for (Map.Entry<ActivityId, ControlFlowRule> entry : controlFlowRules.entrySet()) {
          info.append(String.format("%nRule from '%s'", entry.getKey().toString()));
          ControlFlowRule rule = entry.getValue();
          Map<String, ControlFlowCase> cases = rule.getActionAndOutcomeCases();
          if (!cases.isEmpty()) {
            info.append(sep).append("ActionAndOutcome:");
            for (Map.Entry<String, ControlFlowCase> cfce : cases.entrySet()) {
              info.append(String.format("%n  '%s' --> '%s'", cfce.getKey(), cfce.getValue().getTargetActivityId()));
            }
          }
          cases = rule.getOutcomeOnlyCases();
          if (!cases.isEmpty()) {
            info.append(sep).append("OutcomeOnly:");
            for (Map.Entry<String, ControlFlowCase> cfce : cases.entrySet()) {
              info.append(String.format("%n  '%s' --> '%s'", cfce.getKey(), cfce.getValue().getTargetActivityId()));
            }
          }
          cases = rule.getActionOnlyCases();
          if (!cases.isEmpty()) {
            info.append(sep).append("ActionOnly:");
            for (Map.Entry<String, ControlFlowCase> cfce : cases.entrySet()) {
              info.append(String.format("%n  '%s' --> '%s'", cfce.getKey(), cfce.getValue().getTargetActivityId()));
            }
          }
        }
      }
      LOG.finest(info.toString());
    }
  }

  
  /**
   * A null task flow id means the ADF page flow, and the resource name then stays null.
   * ACTIVITY_TASKFLOW_FOUND is false only when a task flow definition cannot be loaded. The
   * resource name goes to both the current and the root view port.
   */
  private void reportActivityMetadataNotFound(ActivityLogicException alex,
                                              ActivityId activityId,
                                              RoutingState routingState) {
    TaskFlowId taskFlowId = activityId.getTaskFlowId();
    String resourceName = null;
    PageFlow flow = null;
    if (taskFlowId == null) {
      flow = MetadataService.getInstance().getAdfPageFlow();
    } else {
      resourceName = taskFlowId.getDocumentName();
      TaskFlowDefinition tf =
        MetadataService.getInstance().getTaskFlowDefinition(taskFlowId);
      if (tf != null) {
          flow = tf;
      }
    }
  
    Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.ACTIVITY_ID,
                                       activityId);
    Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.EXCEPTION_MESSAGE,
                                       alex.getMessage());
    Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.CUSTOM_NAVIGATION,
                                       routingState.isCustomNavigationPerformed());
    Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.ACTIVITY_TASKFLOW_FOUND,
                                       flow != null);
    Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.REQUESTED_RESOURCE_NAME,
                                       resourceName);
    Utils.addDiagInfoToCurrentRootViewPort(DiagnosticValue.REQUESTED_RESOURCE_NAME,
                                           resourceName);
    LogUtils.reportIncident(null, alex);
  }


  /**
   * Execute the activity.
   * @param adfcContext The AdfcContext instance.
   * @param activityImpl The implementation of the activity.
   * @param activity activity object.
   * @param routingState The RoutingState object.
   * @param metaData metadata object associated with the activity object
   */
  private void executeActivity(AdfcContext adfcContext,
                               ActivityLogic activityImpl,
                               Activity activity,
                               RoutingState routingState,
                               Object metaData) throws Exception {
    // The event is started before the try and cleaned up in the outer finally. stop runs only in
    // the inner finally, that is, only once beforeExecute has been passed.
    TimedEvent event = activityImpl.createTimedEvent(activity, metaData);
    event.start();

    DataBindingActivity dbActivity =
      AdfmInterface.getInstance().createDataBindingActivity(activity);

    try {

      //  Is this activity type supported by the view port executing this? If not,
      //  throw an unsupported operation exception.
      ViewPortContextImpl currentVP = adfcContext.getCurrentViewPort();
      // Rejected before beforeExecute, so an unsupported activity never gets afterExecute either.
      if (!currentVP.isActivityTypeSupported(activity.getType())) {
        throw new AdfcUnsupportedOperationException(ExceptionKey.VIEWPORT_CANNOT_EXECUTE_ACTIVITY_TYPE,
                                                    null,
                                                    new Object[] { activity.getType() });
      }

      //  Logging
      if (LOG.isFinest()) {
        String pcDetails = getParsingContextDetails(activity);
        String msg = String.format("ADFc: Executing activity %s (%s): ",
                                   activity.getId().toString(), pcDetails);
        LOG.finest(msg);
      }

      
      dbActivity.beforeExecute();
      
      // The model exception handler is set only while this activity runs. The outer finally clears
      // it even when the activity throws, so it never carries over to the next activity.
      routingState.setModelExceptionHandler(dbActivity.getExceptionHandler());

      // If we're about to run an activity and it's a breakpoint,
      // alert the debugger
      ActivityBreakpointFacadeImpl.markActivityBreakpointInternal(activity);
      
      // If the activity type is NOT "view", signal the debugger
      if (!"view".equals(activity.getType())) {
        ActivityBreakpointFacadeImpl.signalDebugger();
      }    
    
      try {
        boolean success = publishPreNavigateEvent(adfcContext,
                                                  routingState,
                                                  activityImpl);
        // When a pre-navigate listener aborts, the activity is skipped but its id is still
        // recorded as the final activity.
        if (success) {
          activityImpl.execute(adfcContext, routingState, metaData);
        }
        adfcContext.getCurrentViewPort().setFinalActivityId(activity.getId());
      } catch (RuntimeException exp) {
        if (LOG.isFine()) {
          String msg = String.format("ADFc: activity %s threw exception of type %s, message=%s.",
                                     activity.getId().toString(),
                                     exp.getClass().getName(), exp.getMessage());
          LOG.fine(msg);
        }
        // RuntimeExceptions are logged and rethrown. Checked exceptions pass through the same
        // finally blocks without logging.
        throw exp;
      } finally {
        dbActivity.afterExecute();
        event.stop();
      }
    } finally {
      routingState.setModelExceptionHandler(null);
      event.cleanup();
    }
  }


  private ActivityId getNextActivityId(AdfcContext adfcContext,
                                       RoutingState routingState) {
    ActivityId nextActivity = null;
    // Reset on every hop, so getActivity asks the custom handler only for an activity that the
    // handler itself chose on this hop.
    routingState.setCustomNavigationPerformed(false);

    AdfcNavigationHandler customNavigationHandler = getCustomNavigationHandler();
    if (customNavigationHandler != null) {
      // Order of precedence: the custom handler, then a next activity preset by the previous
      // activity, then an activity-request outcome, then a redirect outcome, and only last the
      // control flow rules.
      nextActivity =
          customNavigationHandler.handleNavigation(FacesContext.getCurrentInstance(),
                                                   routingState.getCurrentFromAction(),
                                                   routingState.getCurrentOutcome());
      if (nextActivity != null) {
        routingState.setCustomNavigationPerformed(true);
        if (LOG.isFine()) {
          LOG.fine("ADFc: custom navigation handler navigated to: " +
                   nextActivity.toString());
        }
      }
    }

    //------------------------------------------------------------
    // Check if we already know what the next activity is.
    //------------------------------------------------------------
    if (nextActivity == null) {
      nextActivity = routingState.getNextActivity();
      if (nextActivity == null) {
        String currentOutcome = routingState.getCurrentOutcome();
        //  Logging
        if (LOG.isFinest()) {
          LOG.finest(String.format("ADFc: Looking for next activity. " +
                                   "Current outcome = '%s'", currentOutcome));
        }
        //------------------------------------------------------------
        // Evaluate the navigation rules
        //------------------------------------------------------------
        if (OutcomeUtils.isActivityRequest(currentOutcome)) {
          nextActivity = OutcomeUtils.getRequestedActivityId(currentOutcome);
        } else if (OutcomeUtils.isRedirectRequest(currentOutcome)) {
          // For redirect outcomes, pretend the target activity is
          // "redirect"; we look for the redirect URL when creating the
          // activity.
          nextActivity = OutcomeUtils.REDIRECT_REQUEST_ID;
        } else {
          ControlFlowCase cfCase =
            findControlFlowCase(adfcContext, routingState);
          if (cfCase != null) {
            nextActivity = cfCase.getTargetActivityId();
            if (LOG.isFinest()) {
              LOG.finest("ADFc: Next activity = " + nextActivity.toString());
            }
          } else {
            if (LOG.isFine()) {
              LOG.fine("CANNOT_FIND_CONTROL_RULE",
                       new Object[] { routingState.getCurrentActivity(),
                                      routingState.getCurrentFromAction(),
                                      routingState.getCurrentOutcome() });
            }
          }
        }
      }
    }
    return nextActivity;
  }

  //  Find the control flow case based on from-action, from-outcome, and
  //  guard condition.  This is used to control the next activity navigation.
  private ControlFlowCase findControlFlowCase(AdfcContext adfcContext,
                                              RoutingState routingState) {
    if (LOG.isFinest()) {
      LOG.finest("ADFc: Evaluating control flow rules.");
    }
    ControlFlowCase result = null;
    PageFlow currentPageFlow = StateUtils.getCurrentPageFlow();

    //
    //  Try the best matching rules of the current page flow one after
    //  another, excluding the rules already tried.
    //
    Set<String> alreadyTried = new HashSet<String>();
    ControlFlowRule cfRule;
    while (true) {
      //  Grab the next Control Flow Rule
      cfRule =
        getBestControlFlowRule(adfcContext,
                               currentPageFlow,
                               routingState.getCurrentActivity(),
                               alreadyTried);
      //  Did not find a control flow rule.  Stop searching.
      if (cfRule == null)
        break;

      //  Logging
      if (LOG.isFinest()) {
        String pcDetails = getParsingContextDetails(cfRule);
        LOG.finest("ADFc: Looking on control flow rule id: " +
                   pcDetails);
      }

      //  Find the Case associated with the from action and the outcome.
      ControlFlowCase cfCase = 
        cfRule.getControlFlowCase(routingState.getCurrentFromAction(),
                                  routingState.getCurrentOutcome());
      if (cfCase == null) {
        //  Didn't find it.  Try the next rule.
        alreadyTried.add(cfRule.getFromActivityId().getLocalActivityId());
        continue;
      } 
  
      //  Found an entry.  Evaluate the guard condition.
      boolean executeCase =
        evaluateGuardCondition(cfCase.getGuardCondition());
      if (executeCase) {
        //  It is OK to execute this case.
        result = cfCase;
        break;
      } 
  
      //  Guard condition was false.  Keep trying.
      if (LOG.isFine()) {
        LOG.fine("ADFc: No matching control flow case found");
      }  
      // Same exclusion as above. A rule whose case has a false guard is not retried, and the next
      // best rule for the same from activity is examined instead.
      alreadyTried.add(cfRule.getFromActivityId().getLocalActivityId());
    }
  
    if (result != null) {
      //  Logging
      if (LOG.isFine()) {
        String rulePC = getParsingContextDetails(cfRule);
        String casePC = getParsingContextDetails(result);
        LOG.fine(String.format("ADFc: Control flow case found. " +
                               "Control Flow Rule='%s'; Control Flow Case='%s'",
                               rulePC, casePC));
      }
    }
    
    return result;
  }

  /**
   * Determine if the guard condition is true or false.
   * @param guardCondition The EL expression used as a guard.
   * @return Boolean true if the guardCondition is met
   */
  private boolean evaluateGuardCondition(String guardCondition) {
    // No guard means the case applies.
    boolean conditionMet = true;
    if (guardCondition != null) {
      conditionMet = false;
      if (LOG.isFinest()) {
        LOG.finest("ADFc: Evaulating guard condition: " + guardCondition);
      }
      //
      // Evaluate the expression.  A Boolean or a String result is used,
      // anything else counts as false.
      //
      Object value =
          ELInterface.getInstance().getExpression(guardCondition, null,
                                                  null);
      // For example, Boolean.TRUE or the string "TRUE" pass, while "yes", a number or a null
      // result fail.
      if (value != null) {
        if (value instanceof Boolean) {
          conditionMet = ((Boolean)value).booleanValue();
        } else if (value instanceof String) {
          conditionMet = Boolean.parseBoolean((String)value);
        }
      }
      if (LOG.isFinest()) {
        LOG.finest("ADFc: Guard condition returns: " + conditionMet);
      }
    }
    return conditionMet;
  }

  /**
   * Returns true when the activity type does not publish. On an abort it marks routing complete,
   * so doRouting stops after this activity.
   */
  private boolean publishPreNavigateEvent(AdfcContext adfcContext,
                                          RoutingState routingState,
                                          ActivityLogic activityImpl) {
    if (!activityImpl.canPublishPreNavigateEvent()) {
      return true;
    }
    RequestState requestState = adfcContext.getRequestState();
    try {
      requestState.publishPreNavigateEvent();
      return true;
    } catch (AbortProcessingException ape) {
      if (LOG.isFine()) {
        ActivityId activityId = routingState.getCurrentActivity();
        LOG.fine("ADFc: AbortProcessingException during pre-navigate event. Navigation to activity '" +
                 activityId.toString() + "' is canceled.");
      }
      // Stop further control flow routing.
      routingState.setRoutingComplete(true);
      
      //  The PreNavigateHandler ABORTED navigation.
      return false;
    }
  }

  /**
   * Determine if navigation should be canceled if there are pending changes.
   * <p>If navigation is canceled, a navigation confirmation token is stored
   * for the deferred navigation and the dirty page handler is asked to
   * confirm the navigation.
   * @param adfcContext The ADFc context.
   * @param currentActivityId The current activity.
   * @param nextActivityId The next activity.
   * @param activity The activity to check.
   * @return Boolean True if navigation should be cancled.
   **/
  private boolean cancelNavigationCheck(AdfcContext adfcContext,
                                        ActivityId currentActivityId,
                                        ActivityId nextActivityId,
                                        Activity activity,
                                        String fromAction,
                                        String outcome) {
    if (currentActivityId == null) {
      // This is the first activity being reached
      return false;
    }

    RootViewPortContextImpl rootViewPort =
      adfcContext.getCurrentRootViewPort();
    PageFlowStackEntry criticalEntry =
      rootViewPort.getCriticalTaskFlowStackEntry();
    // Without a current task flow id the dirty check always goes ahead. With one, it needs a
    // critical task flow stack entry on the root view port.
    if (adfcContext.getCurrentTaskFlowId() != null && criticalEntry == null) {
      // Not in a task flow that needs protection
      return false;
    }

    // Opening a dialog onto a view is never cancelled, whatever the dirty state. A dialog outcome
    // leading to any other activity type still goes through the check.
    boolean dialogOutcome = AdfvInterface.getInstance().isDialogRequestOutcome(outcome);

    // Do not cancel due to a dirty page context on dialog display.
    if (dialogOutcome && activity.getType().equals("view"))
      return false;

    boolean cancelNavigation = false;
    // Look for a context on the request map indicating dirty data
    Map<String,Object> requestMap =
      JsfInterface.getInstance().getRequestMap();
    // Only a DirtyPageHandler.DirtyPageContext stored under this request key can cancel
    // navigation. Any other value, or none, means no cancel.
    Object value =
      requestMap.get("oracle.adf.controller.dirtyContext");

    DirtyPageHandler.DirtyPageContext dirtyPageContext = null;
    if (value instanceof DirtyPageHandler.DirtyPageContext) {
      dirtyPageContext = (DirtyPageHandler.DirtyPageContext)value;

      // Determine if the current view port indicates any dirty objects
      // in the view port
      ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
      if (viewPort.isDataDirty()) {
        // Dirty data in the view port cancels by default. The branch below can only lift that, for
        // a move within the same task flow or into a sub flow known not to start a new
        // transaction.
        cancelNavigation = true;

        // Is this data dirty condition in the task flow of the current
        // view port?
        if (!activity.getType().equals("url-view") &&
            viewPort.getTaskFlowContext().isDataDirty()) {
                // Do not cancel navigation if the app is doing ...
                //   a) Local navigation within the task flow
                //   b) Navigation to a sub task flow that does not start
                //      a new transaction
                TaskFlowId nextTaskFlowId = nextActivityId.getTaskFlowId();
                TaskFlowId currentTaskFlowId = currentActivityId.getTaskFlowId();
                // If either task flow id is null, or the current flow has no definition or no
                // transaction type, the cancel stands.
                if ((nextTaskFlowId != null) && (currentTaskFlowId != null)) {
                    TaskFlowDefinition taskFlowDef =
                        MetadataService.getInstance().getTaskFlowDefinition(currentTaskFlowId);
                    TransactionType parentTransType = null;
                    if (taskFlowDef != null) {
                        parentTransType = taskFlowDef.getTransactionType();
                    }

                    // Only applies if the current task flow has a
                    // transaction type
                    if (parentTransType != null) {
                        if (currentTaskFlowId.equals(nextTaskFlowId)) {
                            cancelNavigation = false;
                        } else {
                            TaskFlowDefinition subTaskFlowDef =
                                MetadataService.getInstance().getTaskFlowDefinition(nextTaskFlowId);
                            TransactionType subTransType = null;
                            //
                            // The sub task flow metadata may not be
                            // available.  If not, don't use the sub task
                            // flow's transaction type.
                            //
                            if (subTaskFlowDef != null) {
                                subTransType = subTaskFlowDef.getTransactionType();
                            }
                            // A sub flow without metadata, without a transaction type, or with
                            // NEW_TRANSACTION keeps the navigation cancelled.
                            if (subTransType != null && !subTransType.equals(TransactionType.NEW_TRANSACTION)) {
                                cancelNavigation = false;
                            }
                        }
                    }
                }

        } else if (!viewPort.isRootViewPort()) {
            // Daughter view port navigating to a URL view while the root
            // view port has dirty data
            if (activity.getType().equals("url-view")) {
                if (rootViewPort.isDataDirty()) {
                    cancelNavigation = true;
                }
            }
        }

        if (cancelNavigation) {
            // Setup for returning to the current view port.
            NavigationConfirmationToken confirmationToken =
                new NavigationConfirmationToken(viewPort.getViewPortId(),
                                                viewPort.getSubmittedActivityId(adfcContext),
                                                fromAction, outcome);
            String token =
                NavigationConfirmationToken.putNavigationConfirmationToken(adfcContext,
                                                                           confirmationToken);
            // Ask the dirty page handler to confirm the navigation.
            dirtyPageContext.confirmNavigation(token);
        }
      }

    }
    return cancelNavigation;
  }



  //
  // Return the best control flow rule for a given from activity.  If there
  // is an exact match (based on TaskFlow & LocalId), return it.  If there
  // is no exact match then shorten the local activity id in search of a
  // rule ending with "*", or check for a "*" wildcard rule if there is no
  // from activity.
  //
  private ControlFlowRule getBestControlFlowRule(AdfcContext adfcContext,
                                                 PageFlow pageFlow,
                                                 ActivityId fromId,
                                                 Set<String> excludeSet) {
    ControlFlowRule result = null;

    if (LOG.isFinest()) {
      LOG.finest(String.format("ADFc: Looking for control flow rule from '%s'",
                               fromId));
    }

    // look for exact match
    Map<ActivityId, ? extends ControlFlowRule> cfRules =
      pageFlow.getControlFlowRules();

    // An excluded local id turns off the exact match, which sends the search to the wildcard keys
    // below.
    if (fromId != null && !excludeSet.contains(fromId.getLocalActivityId())) {
      // is there a rule that exactly matches this activity id?
      // don't match on ones that were previously excluded
       result = cfRules.get(fromId);
    }

    if (result == null) {
      if (LOG.isFinest()) {
        LOG.finest("ADFc: No exact match.  Looking for best match");
      }
      //  No exact match.  Try to find a match using wildcards if the task flow
      //  matches.
      if (fromId != null) {
        if (LOG.isFinest()) {
          LOG.finest("ADFc: Looking for rule ending with '*'.");
        }
        //
        //  Remove one character at a time from the local activity id until
        //  either (1) there is a match or
        //         (2) the localActivity id is zero length
        //
        char [] localActivityId = fromId.getLocalActivityId().toCharArray();
        // Tries ever shorter prefixes followed by "*", dropping the last character first. For
        // local id "abc" the keys are "ab*", "a*" and finally "*", so "abc*" itself is never
        // tried. The first key that is not excluded and has a rule wins.
        for (int i = localActivityId.length-1; i >= 0; i--) {
          String key = new String(localActivityId, 0, i) + "*"; 
          //
          // Skip keys in the excluded set; the first match found is
          // returned.
          //
          if (!excludeSet.contains(key)) {
            //  Create a local ActivityId.
            ActivityId keyId = new ActivityId(fromId.getTaskFlowId(), key);
            result = cfRules.get(keyId);
          }
          if (result != null)
            break;
        }
      } else {
          // was there a fall back rule "*" defined for the page?
          if (!excludeSet.contains("*")) {
              // With no from activity, only the plain "*" rule of the current task flow is
              // considered; prefix wildcards need a local id to shorten.
              ActivityId wildcard = new ActivityId(adfcContext.getCurrentTaskFlowId(), "*");
              result = cfRules.get(wildcard);
              if (LOG.isFinest()) {
                LOG.finest("ADFc: Looking for wildcard rule.  Result: " +
                           getParsingContextDetails(result));
              }
          }
      }
    } else {
      if (LOG.isFinest()) {
        LOG.finest(String.format("ADFc: Exact match found using fromId '%s'",
                                 fromId));
      }
    }
    //  Logging
    if (LOG.isFinest()) {
      String pcDetails = getParsingContextDetails(result);
      LOG.finest("ADFc: Found control flow rule: " + pcDetails);
    }

    return result;
  }


  /**
   * For a null node, or one without a parsing context, the output is for example "id=<null>,
   * parsingContext={<null>}".
   */
  private String getParsingContextDetails(AdfcNode node) {
    // Generate a string containing the parsing context information.
    String id = "<null>";
    String pcDetails = "<null>";
    if (node != null) {
      id = node.getIdAttribute();
      ParsingContext pc = node.getParsingContext();
      if (pc != null) {
        pcDetails = String.format("documentName='%s'; location='%s'; " +
                                  "taskFlowId='%s'",
                                  pc.getDocumentName(),
                                  pc.getLocation(),
                                  pc.getTaskFlowId());
      }
    }
    return String.format("id=%s, parsingContext={%s}", id, pcDetails);
  }


  public NavigationCase getNavigationCase(AdfcContext adfcContext,
                                          String fromAction,
                                          String fromOutcome) {
    NavigationCase result = null;
    JsfInterface jsf = JsfInterface.getInstance();
    // Outside an initialized ADFc request this returns null. Only a case whose target is a known
    // view activity produces a NavigationCase; a target without metadata gives null.
    if (jsf.isFacesContextPresent() &&
        AdfcContext.isRequestInitialized(jsf.getExternalContext())) {
      ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
      ActivityId currentActivityId = viewPort.getViewActivityId();
      RoutingState routingState =
        new RoutingStateImpl(currentActivityId, fromAction, fromOutcome);
      ControlFlowCase cfCase = findControlFlowCase(adfcContext, routingState);
      if (cfCase != null) {
        Activity activity =
          getActivity(adfcContext, cfCase.getTargetActivityId(), routingState);
        if (activity != null &&
            activity.getType().equals("view")) {
          result =
              convertCfCaseToNavCase(cfCase, currentActivityId.getViewId());
        }
      }
    }
    return result;
  }

  //  Retrieve the navigation cases of the current page flow, keyed by
  //  from view id.
  public Map<String, Set<NavigationCase>> getNavigationCases() {
    Map<String, Set<NavigationCase>> result
                              = new HashMap<String, Set<NavigationCase>>();
    JsfInterface jsf = JsfInterface.getInstance();
    if (jsf.isFacesContextPresent() &&
        AdfcContext.isRequestInitialized(jsf.getExternalContext())) {
      MetadataService metadataService = MetadataService.getInstance();
      PageFlow currentPageFlow = StateUtils.getCurrentPageFlow();
      if (currentPageFlow != null && currentPageFlow.getControlFlowRules().size() > 0) {
        // Temporary map used to convert the default case of each rule.
        Map<String, ControlFlowCase> defaultCaseMap =
          new HashMap<String, ControlFlowCase>();
        Map<ActivityId, ? extends ControlFlowRule> cfRules =
                                          currentPageFlow.getControlFlowRules();
        for (Map.Entry<ActivityId, ? extends ControlFlowRule> entry :
                                                                cfRules.entrySet()) {
          ActivityId activityId = entry.getKey();
          Activity activity = metadataService.getActivity(activityId);          
          // Rules from activities without metadata are kept and treated like views.
          if (activity != null &&
              !activity.getType().equals("view")) {
            continue;
          }
          ControlFlowRule cfRule = entry.getValue();
          // Several from activities that share a view id all feed the same set.
          String fromId = activityId.getViewId();
          convertControlFlowCases(result, fromId,
                                  cfRule.getActionAndOutcomeCases());
          convertControlFlowCases(result, fromId, cfRule.getActionOnlyCases());
          convertControlFlowCases(result, fromId,
                                  cfRule.getOutcomeOnlyCases());
          if (cfRule.getDefaultCase() != null) {
            // One map is reused for every rule's default case and cleared first, so only the
            // current rule's default is converted.
            defaultCaseMap.clear();
            defaultCaseMap.put("default",
                               cfRule.getDefaultCase());
            convertControlFlowCases(result, fromId, defaultCaseMap);
          }
        }
      }
      
      //  Make the returned data structures unmodifiable.
      for (Map.Entry<String, Set<NavigationCase>> entry : result.entrySet()) {
        Set<NavigationCase> navCases = entry.getValue();
        navCases = Collections.unmodifiableSet(navCases);
        result.put(entry.getKey(), navCases);
      }
      result = Collections.unmodifiableMap(result);      
    }
    // Without an initialized request, the empty map returned is an ordinary modifiable HashMap.
    return result;
  }
  
  private void convertControlFlowCases(Map<String, Set<NavigationCase>> navCases,
                                       String fromId,
                                       Map<String, ? extends ControlFlowCase> cfCases) {
    MetadataService metadataService = MetadataService.getInstance();
    for (Map.Entry<String, ? extends ControlFlowCase> entry : cfCases.entrySet()) {
      ControlFlowCase cfCase = entry.getValue();
      Set<NavigationCase> navCaseSet = navCases.get(fromId);
      Activity activity = metadataService.getActivity(cfCase.getTargetActivityId());
      if (activity != null &&
          !activity.getType().equals("view")) {
        continue;
      }
      // Sets are created only when a view target is found, so a from view with no view targets
      // gets no entry.
      if (navCaseSet == null) {
        navCaseSet = new HashSet<NavigationCase>();
        navCases.put(fromId, navCaseSet);
      }
      NavigationCase navCase = convertCfCaseToNavCase(cfCase, fromId);
      navCaseSet.add(navCase);
    }
  }
  
  /**
   * Convert a control flow case into a navigation case.
   * @param cfCase The control flow case.
   * @param fromViewId The from view id.
   * @return A NavigationCase instance.
   **/
  private NavigationCase convertCfCaseToNavCase(ControlFlowCase cfCase,
                                                String fromViewId) {
    MetadataService metadataService = MetadataService.getInstance();
    boolean redirect = false;
    Bookmark bookmark = null;
    Activity activity =
      metadataService.getActivity(cfCase.getTargetActivityId());
    if (activity != null) {
      // The cast assumes a View. Callers pass only cases whose target is a view or has no
      // metadata.
      View viewActivity = (View)activity.getMetadataObject();
      bookmark = viewActivity.getBookmark();
      // A bookmark forces both a redirect and the inclusion of view parameters.
      redirect = viewActivity.isRedirect() || bookmark != null;
    }
    String fromAction = cfCase.getFromAction();
    String fromOutcome = cfCase.getFromOutcome();
    String condition = cfCase.getGuardCondition();
    String toViewId = cfCase.getTargetActivityId().getViewId();
    boolean includeViewParams = bookmark != null;
    Map<String, List<String>> params = null;
    if (includeViewParams && bookmark.getUrlParameters().size() > 0) {
      params = new HashMap<String, List<String>>();
      for (UrlParameter urlParam : bookmark.getUrlParameters().values()) {
        // Each bookmark URL parameter becomes a single-valued parameter
        String name = urlParam.getName();
        List<String> values = new ArrayList<String>(1);
        // The value expression is stored as given, one value per name; if two parameters share a
        // name, the later one wins.
        values.add(urlParam.getValueExpression());
        params.put(name, values);
      }
    }
    return new NavigationCase(fromViewId, fromAction, fromOutcome, condition,
                              toViewId, params, redirect, includeViewParams);
  }

  
  private Activity getActivity(AdfcContext adfcContext,
                               ActivityId activityId, RoutingState routingState) {
    Activity activity = null;

    // The redirect pseudo id has no metadata; a view is built from the URL carried in the outcome.
    // A bad outcome yields null here, which doRouting reports as missing activity metadata and
    // throws.
    if (activityId.equals(OutcomeUtils.REDIRECT_REQUEST_ID)) {
      String currentOutcome = routingState.getCurrentOutcome();
      String url =
          OutcomeUtils.getRequestedUrl(adfcContext, routingState.getCurrentOutcome());
      if (url == null) {
        LOG.warning("BAD_REDIRECT_OUTCOME", currentOutcome);
      } else {
        //  Logging
        if (LOG.isFine()) {
          String msg =
            String.format("ADFc: redirect outcome %s encountered," +
                          " redirecting to URL %s",
                          currentOutcome, url);
          LOG.fine(msg);
        }
        activity = new OutcomeRedirectUrlView(url);
      }
    } else {
      MetadataService metadataService = MetadataService.getInstance();
      activity = metadataService.getActivity(activityId);
      // Only an id produced by the custom handler is looked up through it. Ids from rules or
      // outcomes must exist in the metadata.
      if (activity == null && routingState.isCustomNavigationPerformed()) {
        activity = getCustomNavigationHandler().getActivity(FacesContext.getCurrentInstance(),
                                                            activityId);
      }

    }
    return activity;
  }


  AdfcNavigationHandler getCustomNavigationHandler() {
    
    AdfcNavigationHandler handler = null;
    
    // check if there's one in application scope
    Map<String,Object> appScope =
          JsfInterface.getInstance().getApplicationMap();
    
    // The handler is cached in application scope. The first call takes the first registered
    // service through the adapter, or a NoOpNavigationHandler, so this method returns non-null.
    // The lookup and the put are not synchronized, so concurrent first calls may each build a
    // handler; the last one stored wins.
    handler =
      (AdfcNavigationHandler)appScope.get(NAV_HANDLER_SERVICE_NAME);
    
    if ( handler == null ) {
      
      // try to get service based on the known service name.
      List<AdfcNavigationHandler> handlers =
        ServiceUtil.getServices(NAV_HANDLER_SERVICE_NAME);

      if ((handlers != null) && (handlers.size() > 0)) {
        AdfcNavigationHandler rawhandler = handlers.get(0);

        handler =
            AdfcNavigationHandlerAdapter.adapt(rawhandler);

        if (handler != null) {
          if (LOG.isFine()) {
            LOG.fine(String.format("ADFc: loaded custom navigation " +
                                   "handler of type '%s'.",
                                   handler.getClass().getName()));
          }
        }
      }
    
      if ( handler == null ) {
        handler = new NoOpNavigationHandler();
      }
      
      // cache the handler in the application map.
      appScope.put(NAV_HANDLER_SERVICE_NAME, handler);
    }

    return handler;
  }

    public static AdfcActivityProvider getCustomActivityProvider() {
    
    AdfcActivityProvider provider = null;
    
    // check if there's one in application scope
    Map<String,Object> appScope =
          JsfInterface.getInstance().getApplicationMap();
    // Without an application map there is no provider and nothing is cached.
    if ( appScope == null ) return null;
    
    provider = (AdfcActivityProvider)appScope.get("oracle.adf.controller.internal.AdfcActivityProvider");
    
    if ( provider == null ) {
      
      // try to get service based on the known service name.
      List<AdfcActivityProvider> providers =
        ServiceUtil.getServices("oracle.adf.controller.internal.AdfcActivityProvider");

      if (providers != null && !providers.isEmpty()) {
        // The first registered provider is used directly, without an adapter, unlike the
        // navigation handler.
        provider = providers.get(0);
      }
      
      if ( provider == null ) {
        provider = new NoOpActivityProvider();
      }

      appScope.put("oracle.adf.controller.internal.AdfcActivityProvider", provider);
    }
   
    return provider;
  }
  
  /**
   * Returns null for everything, so routing falls through to the preset next activity, outcomes
   * and rules.
   */
  static final class NoOpNavigationHandler extends AdfcNavigationHandler {
    
    @Override
    public ActivityId handleNavigation(FacesContext facesContext,
                                       String fromAction, String outcome) {
      return null;
    }
    
    @Override
    public Activity getActivity(FacesContext facesContext,
                                ActivityId activityId) {
      return null;
    }
    
  } 

  /**
   * Placeholder cached in application scope when no provider service is registered; it resolves
   * nothing.
   */
  static final class NoOpActivityProvider extends AdfcActivityProvider {

    @Override
    public Activity getActivity(FacesContext facesContext,
                                ActivityId activityId) {
      return null;
    }

    @Override
    public ActivityId getActivityId(TaskFlowId taskFlowId, String viewId) {
      return null;
    }

  }
    
  //------------------------------------------------------------
  //     Static Data Members
  //------------------------------------------------------------

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(ControlFlowEngine.class);

  /**
   * The single engine instance returned by getInstance.
   */
  @CodeSharingSafe("MutableStaticField")
  private static final ControlFlowEngine sInstance = new ControlFlowEngine();

  /**
   * One shared instance abandons task flows while exception handling unwinds the stack.
   */
  @CodeSharingSafe("MutableStaticField")
  private static final TaskFlowReturnActivityLogic TASK_FLOW_RETURN_LOGIC =
    new TaskFlowReturnActivityLogic();

  private static final String NAV_HANDLER_SERVICE_NAME =
    "oracle.adf.controller.internal.AdfcNavigationHandler";
}
