// Stand-in for ADF Faces' oracle.adf.view.rich.context.WindowIdProvider: the application's service that
// names browser windows and is told when the view layer sees a window open, unload or close.
package oracle.adf.view.rich.context;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import oracle.adf.view.rich.event.WindowCloseListener;
import oracle.adf.view.rich.event.WindowUnloadedEvent;

/**
 * Gives the view layer the ids of browser windows and learns from it about
 * their lifecycle. An application registers its implementation in
 * <code>META-INF/services/oracle.adf.view.rich.context.WindowIdProvider</code>;
 * {@link AdfFacesContext#getWindowIdProvider} hands it out.
 */
public abstract class WindowIdProvider
{
  /**
   * @param context the JSF context of the request
   * @return whether windows of this request can be told apart
   */
  public abstract boolean isWindowIdAvailable(FacesContext context);

  /**
   * @param context the JSF context of the request
   * @return the id of the window the request works in, or null
   */
  public abstract String getCurrentWindowId(FacesContext context);

  /**
   * Tells that a browser window showed up for the first time.
   * @param extContext the external context of the window's first request
   * @param windowId the id of the new window
   * @param isDialog whether the window shows a dialog
   * @return a URL to send the new window to, or null to go on with the request
   */
  public abstract String windowOpened(ExternalContext extContext, String windowId, boolean isDialog);

  /**
   * Tells that a browser window was closed.
   * @param context the JSF context of the close notification
   * @param windowId the id of the closed window
   */
  public abstract void windowClosed(FacesContext context, String windowId);

  /**
   * @param listener told when a window is closed
   */
  public abstract void addWindowCloseListener(WindowCloseListener listener);

  /**
   * @param context the JSF context of the request
   * @return whether the view layer must report when the window unloads its page
   */
  public abstract boolean needsWindowUnloadedEvents(FacesContext context);

  /**
   * Tells that a browser window unloaded its page.
   * @param event the window and the URL it went to
   */
  public abstract void windowUnloaded(WindowUnloadedEvent event);

  /**
   * @param extContext the external context of a request that names no window
   * @return the id of the window the request's state belongs to, or null
   */
  public abstract String decodeWindowId(ExternalContext extContext);
}
