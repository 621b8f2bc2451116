package oracle.adfinternal.controller.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.application.ViewHandler;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.PartialViewContext;
import javax.servlet.http.HttpSession;

import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;

/**
 * The controller's access to JSF: the current FacesContext and its
 * ExternalContext. Outside the JSF lifecycle (a servlet filter, a window
 * event of the view layer) a caller can hold an ExternalContext on the
 * current thread with {@link #attachExternalContextToThread}; it then stands
 * in for the FacesContext's ExternalContext.
 */
public final class JsfInterface
{
  private JsfInterface()
  {
  }

  /**
   * @return the single instance
   */
  public static JsfInterface getInstance()
  {
    return sInstance;
  }

  /**
   * @return whether a FacesContext, or an ExternalContext held on the current
   *         thread, is present
   */
  public boolean isFacesContextPresent()
  {
    return FacesContext.getCurrentInstance() != null || getThreadExternalContext() != null;
  }

  /**
   * @return the ExternalContext of the current FacesContext or, when there is
   *         no FacesContext, the one held on the current thread; null if
   *         there is neither
   */
  public ExternalContext getExternalContext()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc != null)
      return fc.getExternalContext();
    return getThreadExternalContext();
  }

  /**
   * Holds an ExternalContext on the current thread for use while no
   * FacesContext exists. Attachments nest: {@link #removeExternalContextFromThread}
   * removes the latest one.
   * @param extContext the ExternalContext of the request being handled
   */
  public void attachExternalContextToThread(ExternalContext extContext)
  {
    Deque<ExternalContext> stack = sThreadContexts.get();
    if (stack == null)
    {
      stack = new ArrayDeque<ExternalContext>();
      sThreadContexts.set(stack);
    }
    stack.push(extContext);
  }

  /**
   * Removes the ExternalContext attached last to the current thread; an
   * ExternalContext attached before it becomes current again.
   */
  public void removeExternalContextFromThread()
  {
    Deque<ExternalContext> stack = sThreadContexts.get();
    if (stack == null)
      return;
    stack.poll();
    if (stack.isEmpty())
      sThreadContexts.remove();
  }

  /**
   * Removes every ExternalContext held on the current thread; called when
   * the request ends.
   */
  public void clearExternalContextFromThread()
  {
    sThreadContexts.remove();
  }

  /**
   * @return the request scope map, or null outside a request
   */
  public Map<String, Object> getRequestMap()
  {
    ExternalContext extContext = getExternalContext();
    return (extContext == null) ? null : extContext.getRequestMap();
  }

  /**
   * @return the session scope map (the session is created if needed), or null outside a request
   */
  public Map<String, Object> getSessionMap()
  {
    ExternalContext extContext = getExternalContext();
    return (extContext == null) ? null : extContext.getSessionMap();
  }

  /**
   * @return the application scope map, or null outside a request
   */
  public Map<String, Object> getApplicationMap()
  {
    ExternalContext extContext = getExternalContext();
    return (extContext == null) ? null : extContext.getApplicationMap();
  }

  /**
   * @return the request parameters, the first value of each, or null outside a request
   */
  public Map<String, String> getRequestParameterMap()
  {
    ExternalContext extContext = getExternalContext();
    return (extContext == null) ? null : extContext.getRequestParameterMap();
  }

  /**
   * @return the view id of the current JSF view root, or null when there is
   *         no view root
   */
  public String getRootViewId()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc == null)
      return null;
    UIViewRoot root = fc.getViewRoot();
    return (root == null) ? null : root.getViewId();
  }

  /**
   * Makes a new view root for the view id, created by the ViewHandler, the
   * current JSF view and moves the lifecycle on to render it, as JSF's own
   * navigation does (a partial request renders the whole new view).
   * @param viewId the JSF view id
   */
  public void setRootViewId(String viewId)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    ViewHandler viewHandler = fc.getApplication().getViewHandler();
    UIViewRoot root = viewHandler.createView(fc, viewId);
    fc.setViewRoot(root);

    PartialViewContext partial = fc.getPartialViewContext();
    if (partial.isPartialRequest() && !partial.isRenderAll())
      partial.setRenderAll(true);
    fc.renderResponse();

    if (LOG.isFine())
      LOG.fine("ADFc: JSF view root set to view id " + viewId);
  }

  /**
   * Sends a redirect to the URL and completes the response.
   * @param url the URL, used as given
   */
  public void redirectToUrl(String url)
  {
    if (LOG.isFine())
      LOG.fine("ADFc: redirecting to URL " + url);
    try
    {
      getExternalContext().redirect(url);
    }
    catch (IOException e)
    {
      throw new FacesException(e);
    }
    responseComplete();
  }

  /**
   * Sends a redirect to the URL of a JSF view (from the ViewHandler) and
   * completes the response.
   * @param viewId the JSF view id
   */
  public void redirectToViewId(String viewId)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    ViewHandler viewHandler = fc.getApplication().getViewHandler();
    String url =
      viewHandler.getRedirectURL(fc, viewId, Collections.<String, List<String>>emptyMap(), false);
    redirectToUrl(url);
  }

  /**
   * Sends an HTTP error status and completes the response.
   * @param statusCode the HTTP status, e.g. 403
   */
  public void sendResponseError(int statusCode)
  {
    if (LOG.isFine())
      LOG.fine("ADFc: sending HTTP error " + statusCode);
    try
    {
      getExternalContext().responseSendError(statusCode, null);
    }
    catch (IOException e)
    {
      throw new FacesException(e);
    }
    responseComplete();
  }

  /**
   * Skips the remaining JSF phases up to render response.
   */
  public void renderResponse()
  {
    FacesContext.getCurrentInstance().renderResponse();
  }

  /**
   * Marks the response complete: JSF renders nothing more. Has no effect
   * without a FacesContext.
   */
  public void responseComplete()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc != null)
      fc.responseComplete();
  }

  /**
   * @return whether the response of the current request is complete
   */
  public boolean isResponseComplete()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    return fc != null && fc.getResponseComplete();
  }

  /**
   * Returns the absolute URL (scheme, server, port and path) that the
   * ViewHandler gives as action URL of a view id.
   * @param viewId the JSF view id, e.g. <code>/</code>
   * @return the absolute action URL
   */
  public String getAbsoluteActionURL(String viewId)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    ExternalContext ec = fc.getExternalContext();
    String actionUrl = fc.getApplication().getViewHandler().getActionURL(fc, viewId);

    String scheme = ec.getRequestScheme();
    int port = ec.getRequestServerPort();
    StringBuilder url = new StringBuilder(scheme).append("://").append(ec.getRequestServerName());
    boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
    if (!defaultPort && port > 0)
      url.append(':').append(port);
    return url.append(actionUrl).toString();
  }

  /**
   * @return the URL path of the web application's root: its context path
   *         followed by <code>/</code>
   */
  public String getWebContextPath()
  {
    return getExternalContext().getRequestContextPath() + "/";
  }

  /**
   * @return the id of the current HTTP session, or null if there is none
   */
  public String getSessionID()
  {
    Object session = getExternalContext().getSession(false);
    return (session instanceof HttpSession) ? ((HttpSession)session).getId() : null;
  }

  /**
   * Finds a resource of the web application (e.g. a document under WEB-INF).
   * @param resourceName the context-relative path, starting with <code>/</code>
   * @param logError whether a missing resource is logged as a warning
   * @return the URL of the resource, or null if it does not exist
   */
  public URL getServletContextURL(String resourceName, boolean logError)
  {
    URL url = null;
    try
    {
      url = getExternalContext().getResource(resourceName);
    }
    catch (MalformedURLException e)
    {
      if (logError)
        LOG.warning("ADFc: invalid resource path " + resourceName, e);
      return null;
    }
    if (url == null && logError)
      LOG.warning("ADFc: resource " + resourceName + " was not found in the web application.");
    return url;
  }

  private static ExternalContext getThreadExternalContext()
  {
    Deque<ExternalContext> stack = sThreadContexts.get();
    return (stack == null) ? null : stack.peek();
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(JsfInterface.class);

  private static final JsfInterface sInstance = new JsfInterface();

  @CodeSharingSafe("MutableStaticField")
  private static final ThreadLocal<Deque<ExternalContext>> sThreadContexts =
    new ThreadLocal<Deque<ExternalContext>>();
}
