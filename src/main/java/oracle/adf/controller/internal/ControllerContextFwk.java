package oracle.adf.controller.internal;

import oracle.adf.controller.ControllerContext;

/**
 * The controller context with the members the framework uses internally.
 */
public abstract class ControllerContextFwk extends ControllerContext
{
  /**
   * @return the controller context, or null before the controller has
   *         initialized
   */
  public static ControllerContextFwk getInstanceFwk()
  {
    return (ControllerContextFwk)getInstance();
  }

  /**
   * Adds a listener for the pre-navigate event of the current request.
   *
   * @param listener the listener
   */
  public abstract void addRequestPreNavigateListener(PreNavigateListener listener);

  /**
   * Removes a listener added to the current request.
   *
   * @param listener the listener
   */
  public abstract void removeRequestPreNavigateListener(PreNavigateListener listener);
}
