package oracle.adfinternal.controller.application;

import oracle.adf.controller.ControllerContext;
import oracle.adf.controller.faces.lifecycle.JSFLifecycle;
import oracle.adf.controller.v2.lifecycle.PagePhaseEvent;
import oracle.adf.controller.v2.lifecycle.PagePhaseListener;
import oracle.adfinternal.controller.savepoint.SavePointManagerImpl;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ControllerState;
import oracle.adfinternal.controller.state.RequestState;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.JsfInterface;

/**
 * Listener to restore save points queued on the request state.
 */
public class SavePointRestoreListener implements PagePhaseListener
{
  /**
   * Handle the restore of a save point. If a save point was queued for a
   * restore, perform it after the apply request values or invoke
   * application phase, unless the response is already complete.
   * @param phaseEvent
   */
  public void afterPhase(PagePhaseEvent phaseEvent)
  {
    int phaseId = phaseEvent.getPhaseId();

    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    RequestState rs = adfcContext.getRequestState();
    String savePointId = rs.getSavePointId();
    if (savePointId == null)
    {
      return; // no save point to restore
    }
    if (((phaseId == JSFLifecycle.JSF_INVOKE_APPLICATION_ID) ||
        (phaseId == JSFLifecycle.JSF_APPLY_REQUEST_VALUES_ID)) &&
        // Skip the restore if the response is already complete.
        !JsfInterface.getInstance().isResponseComplete())
    {
      // Clear the queued save point ID before the restore.
      rs.setSavePointId(null);

      // Restore the specified save point.
      restoreSavePoint(adfcContext, savePointId);
    }
  }

  public void beforePhase(PagePhaseEvent phaseEvent)
  {
    // No op.
  }

  /**
   * Handle save point restore. 
   * Delegates to the save point manager and resets the current view port
   * if the restore fails.
   */
  private void restoreSavePoint(AdfcContext adfcContext, String savePointId)
  {
    // Access the ControllerContext.
    ControllerContext context = ControllerContext.getInstance();
    ViewPortContextImpl current = adfcContext.getCurrentViewPort();
    try
    {
      // Restore the current save point.
      SavePointManagerImpl mgr =
        (SavePointManagerImpl)context.getSavePointManager();
      mgr.restoreSavePoint(adfcContext,
                           savePointId);
    }
    catch (RuntimeException ex)
    {
      // Reset the current view port before rethrowing.
      ControllerState state = adfcContext.getControllerState();
      state.setCurrentViewPort(adfcContext,
                               current.getViewPortId());
      throw ex;
    }
  }
}
