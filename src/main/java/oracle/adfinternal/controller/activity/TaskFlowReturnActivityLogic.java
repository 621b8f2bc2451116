package oracle.adfinternal.controller.activity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.activity.ActivityLogicException;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.NamedParameter;
import oracle.adf.controller.metadata.model.Outcome;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TaskFlowReturn;
import oracle.adf.controller.metadata.model.TransactionResolution;
import oracle.adf.controller.metadata.model.ValueMapping;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.StateTracker;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.metrics.ControllerMetricDef;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ControllerState;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.state.TaskFlowStatus;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.StateUtils;
import oracle.adfinternal.controller.util.UrlParams;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.model.AdfmInterface;
import oracle.adfinternal.controller.util.model.DCFrame;
import oracle.adfinternal.controller.util.model.ModelExceptionHandler;
import oracle.adfinternal.controller.util.model.TaskFlowSavepoint;

/*
 * This activity logic handles the task flow return metadata read in from the taskflow.xml
 * Ideally the return outcome should not change however the return value may change from one
 * invocation to another for the same return - hence the need to process each return differently.
 * 
 * There are 2 different use cases:-
 * 
 * 1) A local taskflow return - implemented in execute
 * 2) A remote taskflow return implemented in returnFromRemoteTaskFlow
 * 
 * The top level controller implementation will determine which applies.
 * For a remote task flow call we expect the return to call into the controller
 * directly with the outcome and any return values.
 *
 */
public class TaskFlowReturnActivityLogic extends ActivityLogicImpl {
    private static final ADFLogger
        LOG = LogUtils.createADFLogger(TaskFlowReturnActivityLogic.class);

    @Override
    public void execute(AdfcContext adfcContext,
                        RoutingState routingState,
                        Object metadata) {

        final Timer timer =
            LogUtils.getTimer(ControllerTimerDef.ACTIVITY_TASKFLOW_RETURN_EXECUTE);
        try {
            timer.start();

            TaskFlowReturn taskFlowReturn =
                (TaskFlowReturn)metadata;
            checkReadPermission(routingState);
            ViewPortContextImpl viewPort =
                adfcContext.getCurrentViewPort();
            ActivityId taskFlowActivityId =
                StateUtils.getCurrentTaskFlowId(viewPort);

            // Check if this taskflow is being called as a dialog from another taskflow. We cache the
            // TaskFlowCall here because it is used to determine if the view layer has to be notified
            // of the return, and also to pick up the list of return values that will have to go through
            // the return value mapping.
            TaskFlowCall taskFlowCall = getTaskFlowCall(taskFlowActivityId);

            // Support taskflow simplification by fetching the taskflow id from the current
            // page flow stack
            TaskFlowId taskFlowId = 
                StateUtils.getCurrentTaskFlowDefinitionId(viewPort);
            TaskFlowDefinition taskFlowDefinition =
                MetadataService.getInstance().getTaskFlowDefinition(taskFlowId);

            if (LOG.isFine()) {
                String msg =
                    String.format("ADFc: executing task flow return from %s.", taskFlowId.toString());
                LOG.fine(msg);
            }

            // Once we've got some metadata we can invoke the finalizer as we have the taskFlowId.
            // We allow users to change the return value in the finalizer so we must wait until
            // we've got these before determining the return parameters.
            invokeFinalizer(taskFlowDefinition);

            Map<String, Object> returnValues = getReturnValues(taskFlowDefinition);

            // Captured before popTaskFlow. isViewReached and releaseDCFrame below must act on the
            // returning flow's entry, not on whatever entry is on top after the pop.
            PageFlowStackEntry stackEntry = 
                viewPort.getPageFlowStack().peek();

            // Nothing has been popped or released yet, so a failed commit can still cancel the
            // return. In that case routing stops on the calling task flow call activity and the
            // returning flow stays on the stack with its page flow scope intact.
            if (!resolveTransaction(taskFlowReturn.getOutcome(), stackEntry,
                                    routingState.getModelExceptionHandler())) {

                // If the return needs to commit its transaction but the commit fails the
                // return should not happen.  The current activity should be set to the ID
                // of the calling view with all other fields reset as if the task flow call
                // activity were traversed.
                routingState.setCurrentOutcome(null);
                routingState.setCurrentFromAction(null);
                routingState.setCurrentActivity(taskFlowActivityId);
                routingState.setNextActivity(null);
                routingState.setRoutingComplete(true);

                // return early here...
                return;
            }

            // ////////////////// Logic after exist points ////////////////
            // *** Once the above steps completed we can no longer back out
            //     of the return so it's time to get rid of the DCFrame
            //     and popTaskFlow...

            // Release the binding context after task flow return so that the attached views don't get errors
            if (viewPort.isViewReachedInPageFlow()) {
                ActivityId currentView = viewPort.getViewActivityId();
                if (currentView != null) {
                    String path = currentView.getViewId();
                    // The binding container is keyed by the physical URI, not by the logical view
                    // id.
                    path = viewPort.getPhysicalURI(path);
                    AdfmInterface.getInstance().releaseBindingContainer(viewPort, path);
                }
            }

            // Like the remote path, this notifies the view layer before the pop. The dialog
            // receives the unmapped return values.
            if (taskFlowCall != null && 
                taskFlowCall.runAsDialog()) {
                notifyViewLayer(adfcContext, taskFlowCall, returnValues);
            }

            // Clear page flow scope so that it's not accessible during the cleanup routines
            viewPort.getPageFlowScopeMap(adfcContext).clear();

            // Read before popTaskFlow changes the top of the stack. A null URL means a local
            // return and a non-null URL means a remote return by redirect.
            String returnUrl = 
                viewPort.getPageFlowStack().peek().getReturnUrl();
            String outcome = taskFlowReturn.getOutcome().getName();
            boolean reentryAllowed =
                taskFlowReturn.getOutcome().isReentryAllowed();
            // Popping is the point of no return. The frame release and value mapping below assume
            // the returning entry is gone.
            viewPort.popTaskFlow(adfcContext, outcome, reentryAllowed);

            // For a non-root view port whose page flow stack is now empty, establish the
            // taskflow return values as the view port return values.
            // taskFlowCall == null refers to the case where there is no calling task flow
            // call activity.
            if (!viewPort.isRootViewPort() && 
                viewPort.getPageFlowStack().size() == 0 && 
                taskFlowCall == null) {
                viewPort.setViewPortReturnValues(returnValues);
            }

            ControllerState state =
                adfcContext.getControllerState();

            // Queue any viewports that have been created by view reached task flow
            // calls that occurred in the returning task flow for release
            if (stackEntry.isViewReached()) {
                // Child view ports are queued for release only when the returning flow reached a
                // view, since only then could view-reached task flow calls have created them.
                for (String childId : viewPort.getChildViewPortIds()) {
                    ViewPortContextImpl child = state.getViewPort(childId);
                    state.queueViewPortRelease(child);
                }
            }

            // Once the DCFrame is deleted, we can't easily back out of the return
            // so do this after all the potential failure points have been passed
            // through
            releaseDCFrame(adfcContext, stackEntry);

            // if the entire task flow stack for this ViewPort is empty but
            // we're associated with a non-modal dialog, we don't actually want
            // the view port, so just pop it off.
            if (viewPort.isRootViewPort() && 
                (viewPort.getRootViewPortImpl()).isNewWindowDialog() && 
                viewPort.getPageFlowStack().peek().getTaskFlowDefinitionId() ==
                null) {
                String parentViewPortId =
                    viewPort.getRootViewPortImpl().getDialogParentViewPortId();

                state.setCurrentViewPort(adfcContext, parentViewPortId);
                // Reassigned so the stack-size check further down tests the parent view port
                // rather than the dialog's.
                viewPort = adfcContext.getCurrentViewPort();
            }

            // Values are mapped into the caller before the after listener runs, so the listener
            // sees the mapped values.
            if (returnUrl == null) {
                storeReturnValues(taskFlowCall, returnValues);
                if (taskFlowCall != null) {
                    String listener = taskFlowCall.getAfterListener();
                    if (listener != null) {
                        // Built even when finest logging is off, because the failure message below
                        // also uses it.
                        StringBuilder sb = new StringBuilder("after listener in task flow call activity " +
                                                             "with ID = " + taskFlowCall.getIdAttribute());
                        String resourceName = taskFlowCall.getParsingContext().toString();
                        // Invoke the after listener
                        try {
                            Timer afterTimer =
                                LogUtils.getTimer(ControllerTimerDef.TASKFLOW_AFTER_LISTENER,
                                                  new String[] {
                                                  TaskFlowCallActivityLogic.getTaskFlowDefinitionId(taskFlowCall).toString() });

                            String msg = null;
                            if (LOG.isFinest()) {
                                StringBuilder messageBuilder =
                                    new StringBuilder(sb.toString());
                                messageBuilder.append(" defined in ");
                                messageBuilder.append(resourceName);
                                msg = messageBuilder.toString();
                            }
                            ELInterface.getInstance().invokeMethod(listener, null, 
                                                                   null, 
                                                                   msg, afterTimer);
                        } catch (Exception e) {
                            LOG.warning("INVOKE_METHOD_FAILED", e);
                            // The exception carries the listener expression, the activity
                            // description and the parsing context.
                            throw new ActivityLogicException(ExceptionKey.INVOKE_METHOD_FAILED,
                                                             e, new Object[] {
                                                             listener, sb.toString(), resourceName});
                        }
                    }
                }
            } else {

                // remote task flow return
                returnUrl = 
                        buildReturnUrl(returnUrl, taskFlowId, taskFlowReturn.getOutcome().getName(), 
                                       returnValues);

                if (LOG.isFine()) {
                    String msg =
                        String.format("ADFc: issuing remote task flow return redirect, " + 
                                      "viewPortId=%s, taskFlowId=%s, return URL=%s", 
                                      viewPort.getViewPortId(), taskFlowId.toString(), returnUrl);
                    LOG.fine(msg);
                }

                // The redirect replaces normal navigation, so routing is marked complete straight
                // after it.
                JsfInterface.getInstance().redirectToUrl(returnUrl);
                routingState.setRoutingComplete(true);

                // If the current application is going to receive the remote return, we
                // don't release the viewport, so that the return url will return to this
                // same window location (if the return url points at the current application)
                String thisApp = JsfInterface.getInstance().getAbsoluteActionURL("/");
                // Compared by prefix against this application's absolute action URL for "/". A
                // return URL under that prefix keeps the view port, and any other URL queues it
                // for release.
                if (!returnUrl.startsWith(thisApp)) {
                    adfcContext.getControllerState().queueViewPortRelease(viewPort);
                }
            }
            routingState.setCurrentOutcome(taskFlowReturn.getOutcome().getName());
            routingState.setCurrentFromAction(null);
            routingState.setCurrentActivity(taskFlowActivityId);
            routingState.setNextActivity(null);

            // viewPort may have been repointed to a parent viewPort if this is a new window
            // dialog taskflow stack which is exiting.
            if (viewPort.getPageFlowStack().size() == 0) {
                // Clears the view activity so nothing stale is rendered for an emptied view port.
                viewPort.setViewActivityId(adfcContext, null);
                // Make sure we stop processing the request and do not render the root view.
                routingState.setRoutingComplete(true);
            }

            // A dialog return always ends routing in this request.
            if (taskFlowCall != null &&
                taskFlowCall.runAsDialog()) {
                routingState.setRoutingComplete(true);
            }
            
            // stop is reached only on normal completion past the commit check. cleanup in finally
            // runs on every exit, including the early return.
            timer.stop();

        } finally {
            timer.cleanup();
        }
    }
    
    @Override
    public boolean canPublishPreNavigateEvent() {
        return true;
    }

    /**
     * Return from a task flow who's task flow details are stored on the return stack entry.
     * This is used when invoking a new task flow from a remote application as the return
     * URL data from the client will only include a task flow id and not activity id.
     * @param adfcContext
     * @param routingState
     * @param taskFlowId
     * @param outcome
     * @param returnValues
     */
    public void returnFromRemoteTaskFlow(AdfcContext adfcContext,
                                         RoutingState routingState,
                                         TaskFlowId taskFlowId,
                                         String outcome,
                                         Map<String, Object> returnValues) {


        // A null id is labelled "<null>" because calling toString on it would throw.
        Timer timer =
            LogUtils.getTimer(ControllerTimerDef.TASKFLOW_RETURN, new String[] {taskFlowId ==
                               null ?  "<null>" : taskFlowId.toString() });

        try {
            timer.start();

            if (LOG.isFine()) {
                LOG.fine("ADFc: return from remote taskflow; [remote-taskflow, outcome] = [" +
                          taskFlowId + ", " + outcome + "]");
                String msg =
                    String.format("ADFc: Controller's session token value = %s.",
                                  adfcContext.getControllerState().getTokenGenerator().getSessionIdentifier());
                LOG.fine(msg);
            }

            final ViewPortContextImpl viewPort =
                adfcContext.getCurrentViewPort();

            PageFlowStackEntry entry =
                viewPort.getPageFlowStack().peek();
            // A remote return is accepted only when the top entry exists, belongs to a bounded
            // flow and was entered by a remote call.
            if (entry == null ||
                entry.getTaskFlowDefinitionId() == null ||
                !entry.isRemoteTaskFlowCall()) {

                if (LOG.isFine()) {
                    String msg = String.format("ADFc: Remote task flow call not " + 
                                               "outstanding; returned taskFlowId=%s.",
                                               (taskFlowId == null ? "<null>" :
                                                taskFlowId.toString()));
                    LOG.fine(msg);
                }
                ActivityLogicException ex =
                    new ActivityLogicException(ExceptionKey.INVALID_REMOTE_TASK_FLOW_RETURN,
                                               null);

                LOG.severe(ex);
                throw ex;
            }

            // Called TF can be null if application is incorrectly calling simplified API
            TaskFlowId calledTaskFlowId =
                StateUtils.getCurrentTaskFlowDefinitionId(viewPort);
            // A null returned id never matches, so it is rejected as well.
            if (taskFlowId == null || !taskFlowId.equals(calledTaskFlowId)) {

                if (LOG.isFine()) {
                    String msg = String.format("ADFc: Returned taskFlowId does " + 
                                               "not match called taskFlowId;  called=%s, returned=%s.", 
                                               (calledTaskFlowId == null ? "<null>" :
                                               calledTaskFlowId.toString()), 
                                               taskFlowId);
                    LOG.fine(msg);
                }
                ActivityLogicException ex =
                    new ActivityLogicException(ExceptionKey.INVALID_RETURN_ID, null, 
                                               new Object[] { calledTaskFlowId,
                                                              taskFlowId });
                LOG.severe(ex);
                throw ex;
            }


            ActivityId taskFlowActivityId =
                StateUtils.getCurrentTaskFlowId(viewPort);

            // Check if this taskflow is being called as a dialog from another taskflow. We cache the
            // TaskFlowCall here because it is used to determine if the view layer has to be notified
            // of the return, and also to pick up the list of return values that will have to go through
            // the return value mapping.
            TaskFlowCall taskFlowCall = getTaskFlowCall(taskFlowActivityId);

            // Called before popTaskFlow, so notifyViewLayer inspects the view port while the
            // returning flow is still on its stack.
            if (taskFlowCall != null && taskFlowCall.runAsDialog()) {
                notifyViewLayer(adfcContext, taskFlowCall, returnValues);
            }

            // Remote returns always pop with reentry disallowed. Unlike execute, this path does no
            // transaction resolution, finalizer call, binding release or DCFrame release.
            viewPort.popTaskFlow(adfcContext, outcome, false); // the outcome is passed in for remote return

            storeReturnValues(taskFlowCall, returnValues);


            routingState.setCurrentOutcome(outcome);
            routingState.setCurrentFromAction(null);
            routingState.setCurrentActivity(taskFlowActivityId);
            routingState.setNextActivity(null);

            timer.stop();

        } finally {
            timer.cleanup();
        }
    }
    
    /**
     * Abandons a task flow.
     * @param adfcContext 
     * @param entry 
     */
    public void abandonTaskFlow(AdfcContext adfcContext, PageFlowStackEntry entry) {
        
        // A null entry is rejected before any timer or finalizer work starts.
        if (entry == null) {
            throw new ActivityLogicException(ExceptionKey.INVALID_STACK_ID, null);
        }

        TaskFlowId taskFlowId = entry.getTaskFlowDefinitionId();
        // A null definition id marks the unbounded flow, which has no definition to look up.
        String taskflow = (taskFlowId == null) ? "unbounded" : taskFlowId.toString();
        final Timer timer =
            LogUtils.getTimer(ControllerTimerDef.TASKFLOW_ABANDON, new String[] {taskflow});


        try {
            timer.start();

            if (LOG.isFine()) {
                LOG.fine("ADFc: Abandoning taskflow " + taskflow);
            }
            
            // The finalizer runs only for bounded flows that were called locally. Remote entries
            // have no local definition to finalize.
            if (taskFlowId != null && !entry.isRemoteTaskFlowCall()) {
                MetadataService metadataService = MetadataService.getInstance();
                TaskFlowDefinition taskFlowDefinition =
                    metadataService.getTaskFlowDefinition(taskFlowId);
                invokeFinalizer(taskFlowDefinition);
            }

            // The transaction is settled before the scope is cleared and the status is set. Order
            // matters if status readers expect the transaction to be done.
            abandonTransaction(adfcContext, entry);
            entry.getPageFlowScope(adfcContext).clear();

            entry.setTaskFlowStatus(TaskFlowStatus.ABANDONED);

            timer.stop();
        } finally {
            timer.cleanup();
        }
    }

    private Map<String, Object> getReturnValues(TaskFlowDefinition taskFlowDef) {

        Map<String, Object> returnValues = new HashMap<String, Object>();

        Class clazz = null;

        // The size is logged only when at least one return parameter is declared.
        if (LOG.isFine() && !taskFlowDef.getReturnValues().values().isEmpty()) {
            LOG.fine(String.format("Processing %s return parameters for taskflow %s",
                                   taskFlowDef.getReturnValues().values().size(), taskFlowDef.getTaskFlowId()));
        }

        for (NamedParameter outParam : taskFlowDef.getReturnValues().values()) {
            // we have to take the return value and add the value to the "out parameters"
            // this is what others will be able to EL access later.
            // We need to figure out the Class on the return value
            String expression = outParam.getValueExpression();
            String className = outParam.getType();
            // Reset on each pass so a parameter with no declared type is not converted with the
            // previous parameter's class.
            clazz = null;
            if (className != null) {
                try {
                    // An unknown type name fails the whole return with
                    // RETURN_VALUE_CONVERSION_FAILED, naming the parameter, the flow and the
                    // class.
                    clazz = Utils.getClassConsideringPrimitives(className, this);
                } catch (ClassNotFoundException e) {
                    throw Utils.createAndLogActivityLogicException(ExceptionKey.RETURN_VALUE_CONVERSION_FAILED, e,
                                                                   outParam.getName(), taskFlowDef.getTaskFlowId(),
                                                                   className);
                }
            }

            String msg = null;
            if (LOG.isFinest()) {
                StringBuilder sb =
                    new StringBuilder("task flow return paramter in task flow with ID = ");
                sb.append(taskFlowDef.getIdAttribute());
                sb.append(" defined in ");
                sb.append(taskFlowDef.getParsingContext().getDocumentName());
                msg = sb.toString();
            }

            // retrieve the return value and write it to the out parameters
            Object value = Utils.getEvaluatedOrConvertedValue(expression, clazz, msg);

            if (LOG.isFine()) {
                LOG.fine(String.format("param name=%s; type=%s; value=%s", outParam.getName(),
                                       className, value));
            }

            // only non-null return values are passed back
            if (value != null) {
                returnValues.put(outParam.getName(), value);
            }
        }

        return returnValues;
    }

    /**
     * Stores the return values into the local calling context by evaluating the result of
     * each mapping and setting the value to the mapped EL value name.
     * @param taskFlowCall
     * @param returnValues
     */
    private void storeReturnValues(TaskFlowCall taskFlowCall,
                                   Map<String, Object> returnValues) {
        // Mapping of return values to specified "local" name...
        // We do this only if the task flow call was set and hence we have
        // a calling context...

        if (taskFlowCall != null) {
            final ELInterface el =
                ELInterface.getInstance();

            // Extract all the return values into local EL variables
            for (ValueMapping mapping : taskFlowCall.getReturnValues().values()) {
                // A name missing from returnValues gives null, so every mapped expression on the
                // caller is always written, possibly with null.
                Object value = returnValues.get(mapping.getValueName());
                String bindingExp = mapping.getValueExpression();
                el.setExpression(bindingExp, value);
            }
        }
    }

    private boolean resolveTransaction(Outcome outcome, PageFlowStackEntry stackEntry,
                                       ModelExceptionHandler exceptionHandler) {
        TransactionResolution resolution =
            outcome.getTransactionResolution();
        DCFrame frame = stackEntry.getDCFrame();

        boolean transactionResolved = true;
        if (stackEntry.isTransactionStarted()) {
            // if the outcome's transaction resolution is commit, commit;
            // otherwise rollback.
            // If the commit fails, return false so we can prevent further actions
            // for this return event
            if (resolution != null &&
                resolution == TransactionResolution.COMMIT) {
                // A false result here cancels the whole return in execute.
                transactionResolved = frame.commit(exceptionHandler);
            } else {
                frame.rollback();
            }
        } else {
            // no transaction was started by us; handle the save point if there is one
            TaskFlowSavepoint savepoint =
                stackEntry.getSavepoint();
            // The savepoint is restored only when the outcome asks for it, but it is always
            // released.
            if (savepoint != null) {
                // restore the save point if the outcome asks for it
                if (outcome.shouldRestoreSavePoint()) {
                    frame.restoreSavepoint(savepoint);
                }
                // release the savepoint
                frame.releaseSavepoint(savepoint);
            }
        }
        return transactionResolved;
    }

    private void releaseDCFrame(AdfcContext adfcContext,
                                PageFlowStackEntry stackEntry) {
        // The DCFrame release must occur after the transaction resolution.
        if (stackEntry.isDCFrameCreated()) {
            // add it to the list of dcFrames to release:
            adfcContext.getControllerState().queueDCFrameRelease(adfcContext, stackEntry.getDCFrame().getName());
        }
        // The entry's frame reference is cleared even when this flow did not create the frame.
        // Release is queued only for frames it created.
        stackEntry.setDCFrame(null);
    }


    private void abandonTransaction(AdfcContext adfcContext,
                                    PageFlowStackEntry stackEntry) {
        if (stackEntry != null) {
            DCFrame frame = stackEntry.getDCFrame();

            if (stackEntry.isTransactionStarted()) {
                // this taskflow started a transaction so it must end it:
                // transaction was local to this taskflow so rollback so:
                frame.rollback();
            } else if (stackEntry.getSavepoint() != null) {
                // there's a save point so realease it:
                boolean isRootViewPort =
                    adfcContext.getCurrentViewPort().isRootViewPort();
                // the savepoint is only restored for the root view port
                if (isRootViewPort) {
                    frame.restoreSavepoint(stackEntry.getSavepoint());
                }
                frame.releaseSavepoint(stackEntry.getSavepoint());
            }
            // This is done whether or not a transaction or savepoint was handled above.
            if (stackEntry.isDCFrameCreated()) {
                // Queue the DCFrame this task flow created for release.
                adfcContext.getControllerState().queueDCFrameRelease(adfcContext, frame.getName());
            }
        }
    }

    private void notifyViewLayer(AdfcContext adfcContext, TaskFlowCall taskFlowCall,
                                 Map<String, Object> returnValues) {
        // This task flow was called as a dialog, so we need to notify the view layer
        // of the dialog exit.

        // The task flow could have a return value that is meant for the dialog return parameter.
        // The logic to map the local return values into the callers return values is done via
        // storeReturnValues.
        Object returnValue = null;

        // look up the return value with the supplied "value name":
        String returnValueName =
            taskFlowCall.getDialogReturnValue();
        if (returnValueName != null) {
            returnValue = returnValues.get(returnValueName);
        }
        // Notify the view layer even if no return value was found.
        AdfvInterface adfv =
            AdfvInterface.getInstance();
        ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();

        // The root view port is a non-modal dialog if the following is true:
        // 1) this is the root view port
        // 2) this is a new window dialog
        // 3) A view has been displayed in this viewport.
        boolean viewReached = viewPort.isViewReachedInPageFlow();
        // The cast is evaluated only after isRootViewPort() is true, because && short-circuits.
        boolean nonModalDialog =
            (viewPort.isRootViewPort() &&
             ((RootViewPortContextImpl)viewPort).isNewWindowDialog() && viewPort.hasViewBeenDisplayed());

        // If neither case applies, the return is queued as a deferred event.
        if (viewReached || nonModalDialog) {
            adfv.returnFromDialog(returnValue, returnValues);
        } else {
            adfv.queueReturnEvent(returnValue, returnValues);
        }
    }

    private void invokeFinalizer(TaskFlowDefinition taskFlowDef) {
        final Timer timer =
            LogUtils.getTimer(ControllerTimerDef.TASKFLOW_FINALIZER,
                              new String[] { taskFlowDef.toString() });

        final StateTracker active =
            LogUtils.getStateTracker(ControllerMetricDef.TASKFLOW_ACTIVE,
                                     new String[] { taskFlowDef.getTaskFlowId().toString() });

        // Lowers the active count for this task flow id by one on every call, even when no
        // finalizer is defined. Each exit path must call this exactly once, or the count drifts.
        active.increment(-1);

        String binding = taskFlowDef.getFinalizer();

        if (binding != null) {
            try {
                String msg = null;
                if (LOG.isFinest()) {
                    StringBuilder sb =
                        new StringBuilder("task flow finalizer in task flow with ID = ");
                    sb.append(taskFlowDef.getIdAttribute());
                    sb.append(" defined in ");
                    sb.append(taskFlowDef.getParsingContext().getDocumentName());
                    msg = sb.toString();
                }

                ELInterface.getInstance().invokeMethod(binding, null, null, msg, timer);
            } catch (Exception ex) {
                // Any finalizer failure, checked or unchecked, is wrapped as FINALIZER_EXCEPTION.
                throw Utils.createAndLogActivityLogicException(ExceptionKey.FINALIZER_EXCEPTION, ex);
            }
        }
    }

    private String buildReturnUrl(String url, TaskFlowId taskFlowId, String outcome,
                                  Map<String, Object> returnValues) {

        String result = url;
        try {
            result = UrlParams.encodeAndAppendTaskFlowId(result, taskFlowId);
            // The URL gets the encoded task flow id, then "_task-flow-outcome", then one parameter
            // per return value. With outcome "done" and values {x=1}, both _task-flow-outcome=done
            // and x=1 are appended. The order of return value parameters follows HashMap iteration
            // and is not fixed.
            result = UrlParams.addUrlParam(result, "_task-flow-outcome", outcome);

            for (Map.Entry<String, Object> param : returnValues.entrySet()) {
                result = UrlParams.addUrlParam(result, param.getKey(), param.getValue());
            }


        } catch (UnsupportedEncodingException e) {
            // result holds the URL as far as it was built when encoding failed.
            throw Utils.createAndLogActivityLogicException(ExceptionKey.URL_REMOTE_RETURN_ENCODE_FAILED, e, result);
        }

        return result;
    }
    private TaskFlowCall getTaskFlowCall(ActivityId id) {
        TaskFlowCall taskFlowCall = null;
        if (id != null) {
            Activity taskFlowCallActivity =
                    MetadataService.getInstance().getActivity(id);
            if (taskFlowCallActivity != null &&
                (taskFlowCallActivity.getType().equals("task-flow-call"))) {
                taskFlowCall = (TaskFlowCall)taskFlowCallActivity.getMetadataObject();
            }
        }
        return taskFlowCall;
    }

}
