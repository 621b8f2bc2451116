// Stand-in for ADF Faces' oracle.adf.view.rich.event.WindowCloseEvent: the close of a browser window.
package oracle.adf.view.rich.event;

import java.util.EventObject;

public class WindowCloseEvent extends EventObject
{
  private static final long serialVersionUID = 1L;

  private final String mWindowId;

  public WindowCloseEvent(Object source, String windowId)
  {
    super(source);
    mWindowId = windowId;
  }

  public String getWindowId()
  {
    return mWindowId;
  }
}
