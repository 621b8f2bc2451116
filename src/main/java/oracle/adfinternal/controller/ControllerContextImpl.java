package oracle.adfinternal.controller;

import oracle.adf.controller.internal.ControllerContextFwk;
import oracle.adf.controller.internal.PreNavigateListener;
import oracle.adf.controller.savepoint.SavePointManager;
import oracle.adfinternal.controller.savepoint.DBSavePointManagerImpl;
import oracle.adfinternal.controller.state.AdfcContext;

/**
 * The controller context of the application.
 */
public final class ControllerContextImpl extends ControllerContextFwk
{
  private ControllerContextImpl()
  {
  }

  /**
   * Makes the controller context of the application, once; later calls keep it.
   */
  public static synchronized void initializeContextInstance()
  {
    if (getInstance() == null)
      setInstance(new ControllerContextImpl());
  }

  /**
   * @return the manager that stores save points in the configured database
   */
  @Override
  public SavePointManager getSavePointManager()
  {
    return DBSavePointManagerImpl.getInstance();
  }

  /**
   * Adds the listener to the pre-navigate listeners of the current request.
   */
  @Override
  public void addRequestPreNavigateListener(PreNavigateListener listener)
  {
    AdfcContext.getCurrentInstance().getRequestState().addPreNavigateListener(listener);
  }

  /**
   * Removes the listener from the pre-navigate listeners of the current request.
   */
  @Override
  public void removeRequestPreNavigateListener(PreNavigateListener listener)
  {
    AdfcContext.getCurrentInstance().getRequestState().removePreNavigateListener(listener);
  }
}
