package oracle.adfinternal.controller.application;

import javax.faces.event.PhaseId;

import oracle.adf.controller.faces.lifecycle.JSFLifecycle;
import oracle.adf.controller.v2.lifecycle.PagePhaseEvent;
import oracle.adf.controller.v2.lifecycle.PagePhaseListener;
import oracle.adfinternal.controller.savepoint.SavePointUtil;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.util.AdfvInterface;

/**
 * Creates implicit in-memory save points after the render response phase.
 */
public class SaveStateListener implements PagePhaseListener
{
  public SaveStateListener()
  {
    super();
  }

  /**
   * Reports RENDER_RESPONSE, yet afterPhase also checks the event's phase itself and returns early
   * for any other.
   */
  public PhaseId getPhaseId()
  {
    return PhaseId.RENDER_RESPONSE;
  }

  public void afterPhase(PagePhaseEvent phaseEvent)
  {
    // Only interested in the end of render response. 
    if ((phaseEvent.getPhaseId() != JSFLifecycle.JSF_RENDER_RESPONSE_ID) ||
        !SavePointUtil.isDataSourceAvailable())
      return;
    
    // Get the current context
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    // A save point needs both implicit save points enabled and a critical task flow on the root
    // view port.
    boolean enableImplicitSavePoints =
                        SavePointUtil.areImplicitSavePointsEnabled();
    RootViewPortContextImpl root =
      adfcContext.getCurrentRootViewPort();
    boolean criticalTaskFlowsPresent =
              root.areCriticalTaskFlowsPresent();

    // No implicit save point while a dialog is open.
    boolean taskFlowDialogOpened =
      (root.getDialogParentViewPortId() != null);
    boolean singleViewDialogOpened =
      AdfvInterface.getInstance().isDialogInNewWindow();
    // Any open dialog, task-flow or new-window, blocks the save point even when implicit save
    // points are enabled.
    if (singleViewDialogOpened || taskFlowDialogOpened)
    {
      return;
    }
    else if (enableImplicitSavePoints && criticalTaskFlowsPresent)
    {      
      // Implicitly create a save point.
      root.createInMemorySavePoint(adfcContext);
    }
  }
  
  public void beforePhase(PagePhaseEvent phaseEvent)
  {
  }
}
