package oracle.adfinternal.controller.application;

import java.util.Map;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

import oracle.adf.controller.v2.lifecycle.Lifecycle;
import oracle.adf.controller.v2.lifecycle.PagePhaseEvent;
import oracle.adfinternal.controller.lifecycle.ADFLifecycleImpl;

/**
 * Runs the ADF page phase listeners at the JSF phases: each JSF phase under
 * its own id, Prepare Model after Restore View (and again before Render
 * Response when the view changed), Prepare Render before Render Response.
 */
public class PagePhaseListenerAdapter
  implements PhaseListener
{
  public PhaseId getPhaseId()
  {
    return PhaseId.ANY_PHASE;
  }

  public void beforePhase(PhaseEvent event)
  {
    ADFLifecycleImpl lifecycle = ADFLifecycleImpl.getInstanceImpl();
    PhaseId phase = event.getPhaseId();
    lifecycle.beforePhase(new PagePhaseEvent(phase.getOrdinal()));
    if (phase == PhaseId.RENDER_RESPONSE)
    {
      FacesContext context = event.getFacesContext();
      Object preparedViewId = context.getExternalContext().getRequestMap().get(PREPARED_VIEW_ID);
      if (!context.getViewRoot().getViewId().equals(preparedViewId))
        prepareModel(context);
      runPhase(lifecycle, Lifecycle.PREPARE_RENDER_ID);
    }
  }

  public void afterPhase(PhaseEvent event)
  {
    PhaseId phase = event.getPhaseId();
    ADFLifecycleImpl.getInstanceImpl().afterPhase(new PagePhaseEvent(phase.getOrdinal()));
    FacesContext context = event.getFacesContext();
    if (phase == PhaseId.RESTORE_VIEW && context.getViewRoot() != null && !context.getResponseComplete())
      prepareModel(context);
  }

  private static void prepareModel(FacesContext context)
  {
    Map<String, Object> requestMap = context.getExternalContext().getRequestMap();
    requestMap.put(PREPARED_VIEW_ID, context.getViewRoot().getViewId());
    runPhase(ADFLifecycleImpl.getInstanceImpl(), Lifecycle.PREPARE_MODEL_ID);
  }

  private static void runPhase(ADFLifecycleImpl lifecycle, int phaseId)
  {
    PagePhaseEvent pageEvent = new PagePhaseEvent(phaseId);
    lifecycle.beforePhase(pageEvent);
    lifecycle.afterPhase(pageEvent);
  }

  // request attribute holding the view id Prepare Model last ran for
  private static final String PREPARED_VIEW_ID =
    PagePhaseListenerAdapter.class.getName() + ".preparedViewId";

  private static final long serialVersionUID = 1L;
}
