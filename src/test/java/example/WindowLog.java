/*
 * Tracks browser windows for the pages: the constructor registers the bean as a close listener
 * with the current request's window id provider, and each close event appends that window's id to
 * a list. The current window id is read from the provider each time it is asked for.
 */
package example;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;

import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.context.WindowIdProvider;
import oracle.adf.view.rich.event.WindowCloseEvent;
import oracle.adf.view.rich.event.WindowCloseListener;

/**
 * Session-scoped bean that shows the current browser window's id and, as a
 * window close listener, the windows closed in the session.
 */
public class WindowLog implements WindowCloseListener, Serializable
{
  public WindowLog()
  {
    // Needs a current AdfFacesContext, so the bean can only be created while a request is being
    // handled.
    getProvider().addWindowCloseListener(this);
  }

  public String getCurrentWindowId()
  {
    return getProvider().getCurrentWindowId(FacesContext.getCurrentInstance());
  }

  public List<String> getClosedWindowIds()
  {
    return mClosed;
  }

  @Override
  public void windowClosed(WindowCloseEvent event)
  {
    // Ids are kept in close order; a window id closed twice is listed twice.
    mClosed.add(event.getWindowId());
  }

  private static WindowIdProvider getProvider()
  {
    return AdfFacesContext.getCurrentInstance().getWindowIdProvider();
  }

  private final List<String> mClosed = new ArrayList<String>();
  private static final long serialVersionUID = 1L;
}
