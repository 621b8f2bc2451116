package oracle.adfinternal.controller.savepoint;

import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.WindowCloseEvent;
import oracle.adf.view.rich.event.WindowCloseListener;

/**
 * Window close listener registered with the window id provider.
 */
public class SavePointCreateListener implements WindowCloseListener
{
  /**
   * A single instance keeps the listener from being registered more than once.
   */
  private static SavePointCreateListener sInstance;

  /**
   * Registration needs a current AdfFacesContext, so the first getInstance call must happen during
   * a faces request.
   */
  private SavePointCreateListener()
  {
    AdfFacesContext.getCurrentInstance().getWindowIdProvider().addWindowCloseListener(this);
  }

  public static synchronized SavePointCreateListener getInstance()
  {
    if (sInstance == null)
    {
      sInstance = new SavePointCreateListener();
    }
    return sInstance;
  }

  /**
   * Listener for window close events. Does nothing.
   * 
   * @param event The window close event
   */
  @Override
  public void windowClosed(WindowCloseEvent event)
  {
    // Implicit save points are created on window unloaded events instead
  }
}
