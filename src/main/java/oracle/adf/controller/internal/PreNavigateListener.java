package oracle.adf.controller.internal;

import java.util.EventListener;

/**
 * Told before the controller navigates away from the current view.
 */
public interface PreNavigateListener extends EventListener
{
  /**
   * Called before the navigation. Throwing
   * <code>javax.faces.event.AbortProcessingException</code> stops it.
   *
   * @param event the navigation about to happen
   */
  void notify(PreNavigateEvent event);
}
