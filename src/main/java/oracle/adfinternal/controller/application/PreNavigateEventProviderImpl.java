/*
 * Implements the pre-navigate event provider by handing each listener to the framework controller
 * context's request pre-navigate listener add and remove methods, keeping no state of its own.
 */
package oracle.adfinternal.controller.application;

import oracle.adf.controller.internal.ControllerContextFwk;
import oracle.adf.controller.internal.PreNavigateEventProvider;
import oracle.adf.controller.internal.PreNavigateListener;

public final class PreNavigateEventProviderImpl 
                      implements PreNavigateEventProvider
{
  public void addPreNavigateListener(PreNavigateListener listener)
  {
    // The context is fetched on every call, not cached, so the listener goes to whatever instance
    // getInstanceFwk returns at that moment.
    ControllerContextFwk cctxFwk = 
      ControllerContextFwk.getInstanceFwk();
    cctxFwk.addRequestPreNavigateListener(listener);
  }

  public void removePreNavigateListener(PreNavigateListener listener)
  {
    ControllerContextFwk cctxFwk = 
      ControllerContextFwk.getInstanceFwk();
    cctxFwk.removeRequestPreNavigateListener(listener);
  }
}
