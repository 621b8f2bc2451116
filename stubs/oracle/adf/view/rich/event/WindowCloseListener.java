// Stand-in for ADF Faces' oracle.adf.view.rich.event.WindowCloseListener: told when a browser window closes.
package oracle.adf.view.rich.event;

import java.util.EventListener;

public interface WindowCloseListener extends EventListener
{
  void windowClosed(WindowCloseEvent event);
}
