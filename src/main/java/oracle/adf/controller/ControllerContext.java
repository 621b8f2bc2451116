package oracle.adf.controller;

import oracle.adf.controller.savepoint.SavePointManager;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;

/**
 * The controller as seen by an application: one instance per application,
 * set when the controller initializes.
 */
public abstract class ControllerContext
{
  /**
   * @return the controller context, or null before the controller has
   *         initialized
   */
  public static ControllerContext getInstance()
  {
    return sInstance;
  }

  /**
   * Sets the controller context that {@link #getInstance} returns.
   *
   * @param instance the controller context
   */
  protected static void setInstance(ControllerContext instance)
  {
    sInstance = instance;
  }

  /**
   * @return the manager that creates and restores save points
   */
  public abstract SavePointManager getSavePointManager();

  @CodeSharingSafe("MutableStaticField")
  private static volatile ControllerContext sInstance;
}
