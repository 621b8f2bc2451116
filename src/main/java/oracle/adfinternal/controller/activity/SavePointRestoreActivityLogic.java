package oracle.adfinternal.controller.activity;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.activity.ActivityLogicException;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.SavePointRestore;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.savepoint.SavePointManagerImpl;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.PageFlowStack;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.Utils;

/**
 * The logic of save point restore activities, and of restoring a save
 * point by id (ControlFlowEngine.invokeSavePointRestore, which the save point
 * manager's restoreSavePoint calls). The save point manager puts back the
 * controller state the save point holds; the save
 * point restore finalizers of the restored task flows then run, and
 * routing continues at the view the restored state shows.
 */
public class SavePointRestoreActivityLogic extends ActivityLogicImpl
{
  @Override
  public void execute(AdfcContext adfcContext, RoutingState routingState,
                      Object metadata)
  {
    SavePointRestore savePointRestore = (SavePointRestore)metadata;
    checkReadPermission(routingState);

    String msg = null;
    if (LOG.isFinest())
    {
      msg = "save point id of save point restore activity with ID = " +
            savePointRestore.getIdAttribute() + " defined in " +
            savePointRestore.getParsingContext();
    }
    String savePointId =
      (String)Utils.getEvaluatedOrConvertedValue(savePointRestore.getSavePointId(),
                                                 String.class, msg);
    // A save point id expression that evaluates to null cannot be restored, so the activity fails.
    if (savePointId == null)
    {
      throw Utils.createAndLogActivityLogicException(ExceptionKey.SAVEPOINT_ID_NULL,
                                                     null);
    }
    restoreSavePoint(adfcContext, routingState, savePointId);
  }

  /**
   * Restores a save point and routes to the view of the restored state.
   * @param adfcContext the ADFc request context
   * @param routingState the routing state
   * @param savePointId the id of the save point
   */
  public void restoreSavePoint(AdfcContext adfcContext,
                               RoutingState routingState,
                               String savePointId)
  {
    if (LOG.isFine())
    {
      LOG.fine("ADFc: restoring save point " + savePointId);
    }

    // Put back the controller state the save point holds (its root view
    // port, page flow scopes and view scopes) as the current state
    SavePointManagerImpl manager =
      adfcContext.getControllerState().getSavePointManager();
    // Restoring replaces the current root view port, page flow scopes and view scopes, so the
    // current view port has to be read after this call and not before it.
    manager.restoreSavePointState(adfcContext, savePointId);

    // The restored state is now the current one
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    // Finalizers run against the restored stack, so each one sees the page flow scope it had when
    // the save point was taken.
    invokeRestoreFinalizers(viewPort.getPageFlowStack());

    // Clear the outcome and action so that no control flow rule is matched against a value left
    // from before the restore.
    routingState.setCurrentFromAction(null);
    routingState.setCurrentOutcome(null);
    ActivityId viewActivityId = viewPort.getViewActivityId();
    // When the restored state shows no view, there is nothing to route to, so routing ends here.
    if (viewActivityId != null)
    {
      routingState.setNextActivity(viewActivityId);
    }
    else
    {
      routingState.setRoutingComplete(true);
    }
  }

  // Runs the save point restore finalizer of each restored bounded task
  // flow, from the bottom of the stack up.
  private void invokeRestoreFinalizers(PageFlowStack stack)
  {
    MetadataService metadataService = MetadataService.getInstance();
    for (int i = 0; i < stack.size(); i++)
    {
      PageFlowStackEntry entry = stack.getEntry(i);
      TaskFlowId taskFlowId = entry.getTaskFlowDefinitionId();
      // Entries without a task flow id, and the marker entries of outstanding remote calls, are
      // skipped because neither has a local definition with a finalizer.
      if (taskFlowId == null || entry.isRemoteTaskFlowCall())
      {
        continue;
      }
      TaskFlowDefinition definition =
        metadataService.getTaskFlowDefinition(taskFlowId);
      String finalizer =
        (definition == null) ? null : definition.getSavePointRestoreFinalizer();
      if (finalizer == null)
      {
        continue;
      }

      String description = "save point restore finalizer in task flow with ID = " +
                           definition.getIdAttribute();
      String resourceName = (definition.getParsingContext() == null) ? null :
                            definition.getParsingContext().getDocumentName();
      Timer timer = LogUtils.getTimer(ControllerTimerDef.TASKFLOW_FINALIZER,
                                      taskFlowId.toString());
      try
      {
        String msg = LOG.isFinest() ? description + " defined in " + resourceName : null;
        ELInterface.getInstance().invokeMethod(finalizer, null, null, msg, timer);
      }
      catch (Exception e)
      {
        LOG.warning("INVOKE_METHOD_FAILED", e);
        // A failing finalizer stops the loop, so finalizers higher in the stack do not run and the
        // restore fails.
        throw new ActivityLogicException(ExceptionKey.INVOKE_METHOD_FAILED, e,
                                         new Object[] { finalizer, description,
                                                        resourceName });
      }
    }
  }

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(SavePointRestoreActivityLogic.class);
}
