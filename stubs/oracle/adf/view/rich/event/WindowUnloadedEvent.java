// Stand-in for ADF Faces' oracle.adf.view.rich.event.WindowUnloadedEvent: a browser window unloaded its page.
package oracle.adf.view.rich.event;

import java.util.EventObject;

/**
 * A browser window unloaded its page, to go to another URL or to close.
 */
public class WindowUnloadedEvent extends EventObject
{
  /**
   * @param source the object that raises the event
   * @param windowId the id of the window
   * @param destination the URL the window goes to, or null
   */
  public WindowUnloadedEvent(Object source, String windowId, String destination)
  {
    super(source);
    mWindowId = windowId;
    mDestination = destination;
  }

  /**
   * @return the id of the window
   */
  public String getWindowId()
  {
    return mWindowId;
  }

  /**
   * @return the URL the window goes to, or null
   */
  public String getDestination()
  {
    return mDestination;
  }

  private final String mWindowId;
  private final String mDestination;
  private static final long serialVersionUID = 1L;
}
