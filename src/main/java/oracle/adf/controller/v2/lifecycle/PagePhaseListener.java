package oracle.adf.controller.v2.lifecycle;

import java.util.EventListener;

/**
 * Told at the beginning and the end of each phase of the page lifecycle,
 * JSF phases and ADF phases alike.
 */
public interface PagePhaseListener extends EventListener
{
  /**
   * @param event the phase that begins
   */
  void beforePhase(PagePhaseEvent event);

  /**
   * @param event the phase that ended
   */
  void afterPhase(PagePhaseEvent event);
}
