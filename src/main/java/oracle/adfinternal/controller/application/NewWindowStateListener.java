package oracle.adfinternal.controller.application;

import oracle.adf.controller.faces.lifecycle.JSFLifecycle;
import oracle.adf.controller.v2.lifecycle.PagePhaseEvent;
import oracle.adf.controller.v2.lifecycle.PagePhaseListener;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Tracks whether the browser window of the current root view port is new.
 * A root view port is created as a new window's; once a response has been
 * rendered in it, the window is known and no longer new, so the window id
 * provider stops reporting it as a new window.
 */
public class NewWindowStateListener implements PagePhaseListener
{
  @Override
  public void beforePhase(PagePhaseEvent event)
  {
  }

  /**
   * After the response of a new window is rendered, marks its root view
   * port as no longer new.
   */
  @Override
  public void afterPhase(PagePhaseEvent event)
  {
    if (event.getPhaseId() != JSFLifecycle.JSF_RENDER_RESPONSE_ID)
    {
      return;
    }
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    RootViewPortContextImpl rootViewPort = adfcContext.getCurrentRootViewPort();
    if (rootViewPort != null && rootViewPort.isNewWindow())
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: window of root view port " + rootViewPort.getViewPortId() +
                 " rendered, no longer a new window");
      }
      rootViewPort.setNewWindow(false);
    }
  }

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(NewWindowStateListener.class);
}
