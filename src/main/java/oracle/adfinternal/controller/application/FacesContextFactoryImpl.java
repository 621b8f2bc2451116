/*
 * Wraps another FacesContextFactory so that, before any FacesContext is returned,
 * AdfcAppInitializer runs if it reports initialization is still needed; context creation itself is
 * passed to the wrapped factory unchanged.
 */
package oracle.adfinternal.controller.application;

import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.lifecycle.Lifecycle;

/**
 * Wrapper class for the default FacesContextFactory. This implementation ensures the application oracle.adfinternal.controller.application.AdfcAppInitializer
 * is run as the first thing.
 *
 */

public class FacesContextFactoryImpl extends FacesContextFactory 
{
  /**
   * Takes the factory being wrapped, which creates every context this class returns.
   */
  public FacesContextFactoryImpl(FacesContextFactory factory)
  {
    mFacesContextFactory = factory;
  }
  
  public FacesContext getFacesContext(Object context,
                                      Object request,
                                      Object response,
                                      Lifecycle lifecycle)
  {
    // Checked on every call, so initialization runs on the first request that finds it needed.
    if (AdfcAppInitializer.isInitializationNeeded())
    {
        AdfcAppInitializer.initialize();
    }
    return mFacesContextFactory.getFacesContext(context, request, response, lifecycle);
  }
  
  private FacesContextFactory mFacesContextFactory;
}
