// Stand-in for ADF Faces' oracle.adf.view.rich.context.AdfFacesContext: hands out the application's WindowIdProvider and
// DirtyPageHandler (META-INF/services) and, as ADF Faces' window manager and lifecycle do, tells them of windows and navigations.
package oracle.adf.view.rich.context;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

import oracle.adf.view.rich.event.WindowUnloadedEvent;

import org.apache.myfaces.trinidad.context.Window;
import org.apache.myfaces.trinidad.context.WindowManager;
import org.apache.myfaces.trinidad.context.WindowManagerFactory;
import org.apache.myfaces.trinidad.event.WindowLifecycleListener;
import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.util.ClassLoaderUtils;
import org.apache.myfaces.trinidad.util.Service;

/**
 * The view layer's context. A browser window is named by the request
 * parameter <code>_afrWindowId</code>, which every form carries; a request
 * that names none belongs to the window of its controller state
 * ({@link WindowIdProvider#decodeWindowId}). The first request of a window
 * the session has not seen opens it (<code>_afrWindowMode=dialog</code> for
 * a dialog window); <code>_afrWindowClosed=true</code> closes it and
 * <code>_afrWindowUnloaded=&lt;destination URL&gt;</code> reports that it
 * unloaded its page. A navigation the dirty page handler holds back is put
 * to the user by a script that answers with
 * <code>_afrNavigationConfirmed</code> or <code>_afrNavigationCanceled</code>
 * and the confirmation token.
 */
public class AdfFacesContext
{
  private AdfFacesContext()
  {
    mWindowIdProvider = ClassLoaderUtils.getService(WindowIdProvider.class);
    mDirtyPageHandler = ClassLoaderUtils.getService(DirtyPageHandler.class);
  }

  /**
   * @return the context of the application
   */
  public static AdfFacesContext getCurrentInstance()
  {
    return Holder.INSTANCE;
  }

  /**
   * @return the application's window id provider, or null if it registers none
   */
  public WindowIdProvider getWindowIdProvider()
  {
    return mWindowIdProvider;
  }

  /**
   * @return the application's dirty page handler, or null if it registers none
   */
  public DirtyPageHandler getDirtyPageHandler()
  {
    return mDirtyPageHandler;
  }

  // At the start of a request, before the application's configurators: finds the request's window, opens a window
  // the session has not seen and closes one that says so.
  private boolean beginRequest(ExternalContext extContext) throws IOException
  {
    FacesContext context = FacesContext.getCurrentInstance();
    WindowIdProvider provider = getWindowIdProvider();
    if (provider == null || !provider.isWindowIdAvailable(context))
      return true;

    Map<String, String> params = extContext.getRequestParameterMap();
    String windowId = params.get(WINDOW_ID_PARAM);
    if (windowId == null)
      windowId = provider.decodeWindowId(extContext);
    if (windowId == null)
      return true;

    Map<String, WindowImpl> windows = getWindows(extContext);
    WindowImpl window = windows.get(windowId);
    boolean opened = (window == null);
    if (opened)
    {
      window = new WindowImpl(windowId, "dialog".equals(params.get(WINDOW_MODE_PARAM)));
      windows.put(windowId, window);
    }
    else
    {
      window.mNew = false;
    }
    extContext.getRequestMap().put(CURRENT_WINDOW_KEY, window);

    if ("true".equals(params.get(WINDOW_CLOSED_PARAM)))
    {
      windows.remove(windowId);
      provider.windowClosed(context, windowId);
      context.responseComplete();
    }
    else if (opened)
    {
      String redirect = provider.windowOpened(extContext, windowId, window.getUsage() == Window.Usage.DIALOG);
      if (redirect != null)
      {
        extContext.redirect(redirect);
        context.responseComplete();
      }
    }
    return true;
  }

  // Once the controller has set up the request: reports an unloaded page, and tracks or resumes navigations.
  private void beforeRestoreView(FacesContext context)
  {
    Map<String, String> params = context.getExternalContext().getRequestParameterMap();
    String destination = params.get(WINDOW_UNLOADED_PARAM);
    WindowIdProvider provider = getWindowIdProvider();
    Window window = (Window)context.getExternalContext().getRequestMap().get(CURRENT_WINDOW_KEY);
    if (destination != null && provider != null && window != null)
    {
      if (provider.needsWindowUnloadedEvents(context))
        provider.windowUnloaded(new WindowUnloadedEvent(this, window.getId(),
                                                        destination.isEmpty() ? null : destination));
      context.responseComplete();
      return;
    }

    DirtyPageHandler handler = getDirtyPageHandler();
    if (handler != null && !params.containsKey(NAVIGATION_CONFIRMED_PARAM) &&
        !params.containsKey(NAVIGATION_CANCELED_PARAM) &&
        handler.getUncommittedDataWarning() == DirtyPageHandler.UncommittedDataWarning.ON)
    {
      handler.trackNavigation(new DirtyPageContextImpl());
    }
  }

  // With the submitted page restored: passes on the user's answer to a navigation confirmation.
  private void afterRestoreView(FacesContext context)
  {
    DirtyPageHandler handler = getDirtyPageHandler();
    if (handler == null)
      return;
    Map<String, String> params = context.getExternalContext().getRequestParameterMap();
    String confirmed = params.get(NAVIGATION_CONFIRMED_PARAM);
    String canceled = params.get(NAVIGATION_CANCELED_PARAM);
    if (confirmed != null)
      handler.navigationConfirmed(confirmed);
    else if (canceled != null)
      handler.navigationCanceled(canceled);
  }

  @SuppressWarnings("unchecked")
  private static Map<String, WindowImpl> getWindows(ExternalContext extContext)
  {
    Map<String, Object> session = extContext.getSessionMap();
    synchronized (AdfFacesContext.class)
    {
      Map<String, WindowImpl> windows = (Map<String, WindowImpl>)session.get(WINDOWS_KEY);
      if (windows == null)
      {
        windows = new ConcurrentHashMap<String, WindowImpl>();
        session.put(WINDOWS_KEY, windows);
      }
      return windows;
    }
  }

  /**
   * Trinidad's window manager factory of the application (registered in
   * <code>META-INF/services/org.apache.myfaces.trinidad.context.WindowManagerFactory</code>).
   */
  public static final class WindowManagerFactoryImpl extends WindowManagerFactory
  {
    @Override
    public WindowManager getWindowManager(ExternalContext extContext)
    {
      return WINDOW_MANAGER;
    }
  }

  /**
   * Runs the view layer's part of the JSF lifecycle (registered in
   * <code>META-INF/adf-faces.faces-config.xml</code>).
   */
  public static final class PhaseListenerImpl implements PhaseListener
  {
    @Override
    public void beforePhase(PhaseEvent event)
    {
      getCurrentInstance().beforeRestoreView(event.getFacesContext());
    }

    @Override
    public void afterPhase(PhaseEvent event)
    {
      getCurrentInstance().afterRestoreView(event.getFacesContext());
    }

    @Override
    public PhaseId getPhaseId()
    {
      return PhaseId.RESTORE_VIEW;
    }

    private static final long serialVersionUID = 1L;
  }

  // The browser windows of the session, for Trinidad.
  private static final class WindowManagerImpl extends WindowManager
  {
    @Override
    public Window getCurrentWindow(ExternalContext extContext)
    {
      return (Window)extContext.getRequestMap().get(CURRENT_WINDOW_KEY);
    }

    @Override
    public Map<String, ? extends Window> getWindows(ExternalContext extContext)
    {
      return AdfFacesContext.getWindows(extContext);
    }

    // No part of this host listens to Trinidad's window lifecycle events.
    @Override
    public void addWindowLifecycleListener(ExternalContext extContext, WindowLifecycleListener windowListener)
    {
      throw new UnsupportedOperationException("window lifecycle listeners");
    }

    @Override
    public void removeWindowLifecycleListener(ExternalContext extContext, WindowLifecycleListener windowListener)
    {
      throw new UnsupportedOperationException("window lifecycle listeners");
    }

    // Every form carries the id of its window.
    @Override
    public void writeState(FacesContext context) throws IOException
    {
      Window window = getCurrentWindow(context.getExternalContext());
      if (window == null)
        return;
      ResponseWriter writer = context.getResponseWriter();
      writer.startElement("input", null);
      writer.writeAttribute("type", "hidden", null);
      writer.writeAttribute("name", WINDOW_ID_PARAM, null);
      writer.writeAttribute("value", window.getId(), null);
      writer.endElement("input");
    }

    @Override
    public boolean beginRequest(ExternalContext extContext) throws IOException
    {
      return getCurrentInstance().beginRequest(extContext);
    }
  }

  private static final class WindowImpl extends Window
  {
    WindowImpl(String id, boolean dialog)
    {
      mId = id;
      mUsage = dialog ? Usage.DIALOG : Usage.FRAME;
    }

    @Override
    public String getId()
    {
      return mId;
    }

    @Override
    public LifecycleState getLifecycleState()
    {
      return LifecycleState.OPEN;
    }

    @Override
    public Usage getUsage()
    {
      return mUsage;
    }

    @Override
    public boolean isNew()
    {
      return mNew;
    }

    @Override
    public Map<String, Object> getWindowMap()
    {
      return mWindowMap;
    }

    private final String mId;
    private final Usage mUsage;
    private volatile boolean mNew = true;
    private final Map<String, Object> mWindowMap = new ConcurrentHashMap<String, Object>();
    private static final long serialVersionUID = 1L;
  }

  // A navigation held back: the page asks the user with the browser's confirm box and submits the answer.
  private static final class DirtyPageContextImpl implements DirtyPageHandler.DirtyPageContext, Serializable
  {
    @Override
    public void confirmNavigation(String confirmationToken)
    {
      FacesContext context = FacesContext.getCurrentInstance();
      ExtendedRenderKitService service = Service.getRenderKitService(context, ExtendedRenderKitService.class);
      String token = confirmationToken.replace("\\", "\\\\").replace("'", "\\'");
      service.addScript(context, "if (confirm('This page holds changes that are not saved. Leave it anyway?'))" +
                                 " submitForm(0,0,{'" + NAVIGATION_CONFIRMED_PARAM + "':'" + token + "'});" +
                                 " else submitForm(0,0,{'" + NAVIGATION_CANCELED_PARAM + "':'" + token + "'});");
    }

    private static final long serialVersionUID = 1L;
  }

  private static final class Holder
  {
    static final AdfFacesContext INSTANCE = new AdfFacesContext();
  }

  private final WindowIdProvider mWindowIdProvider;
  private final DirtyPageHandler mDirtyPageHandler;

  private static final WindowManager WINDOW_MANAGER = new WindowManagerImpl();

  private static final String WINDOW_ID_PARAM = "_afrWindowId";
  private static final String WINDOW_MODE_PARAM = "_afrWindowMode";
  private static final String WINDOW_CLOSED_PARAM = "_afrWindowClosed";
  private static final String WINDOW_UNLOADED_PARAM = "_afrWindowUnloaded";
  private static final String NAVIGATION_CONFIRMED_PARAM = "_afrNavigationConfirmed";
  private static final String NAVIGATION_CANCELED_PARAM = "_afrNavigationCanceled";
  private static final String WINDOWS_KEY = AdfFacesContext.class.getName() + ".windows";
  private static final String CURRENT_WINDOW_KEY = AdfFacesContext.class.getName() + ".window";
}
