package oracle.adfinternal.controller;

import oracle.adf.controller.internal.ControllerContextFwk;
import oracle.adf.controller.internal.PreNavigateListener;
import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adf.controller.savepoint.SavePointManager;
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
   * The database save-point manager (savepoint/DBSavePointManagerImpl) is not
   * in the build yet; until it is, the returned manager refuses every call.
   */
  @Override
  public SavePointManager getSavePointManager()
  {
    return NO_SAVE_POINT_MANAGER;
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

  private static final SavePointManager NO_SAVE_POINT_MANAGER = new SavePointManager()
  {
    @Override
    public String createSavePoint()
    {
      return createSavePoint(null);
    }

    @Override
    public String createSavePoint(SavePointAttributes attributes)
    {
      throw new UnsupportedOperationException("Save points need DBSavePointManagerImpl, which is not in the build yet");
    }
  };
}
