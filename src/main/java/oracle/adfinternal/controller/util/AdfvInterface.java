package oracle.adfinternal.controller.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import oracle.adf.share.logging.ADFLogger;

import org.apache.myfaces.trinidad.context.RequestContext;
import org.apache.myfaces.trinidad.context.Window;
import org.apache.myfaces.trinidad.context.WindowManager;
import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.util.ExternalContextUtils;
import org.apache.myfaces.trinidad.util.Service;

/**
 * The controller's access to the view layer: postback and partial page
 * requests, dialogs, the browser window and bookmarkable URLs. The view layer
 * here is Apache Trinidad, reached through its RequestContext; where no
 * Trinidad request context exists, plain JSF answers.
 */
public final class AdfvInterface
{
  private AdfvInterface()
  {
  }

  /**
   * @return the single instance
   */
  public static AdfvInterface getInstance()
  {
    return sInstance;
  }

  /**
   * @return the id of the browser window of the current request, as
   *         Trinidad's window manager knows it, or null if it knows none
   */
  public String getCurrentWindowId()
  {
    RequestContext rc = RequestContext.getCurrentInstance();
    if (rc == null)
      return null;
    WindowManager windowManager = rc.getWindowManager();
    if (windowManager == null)
      return null;
    Window window = windowManager.getCurrentWindow(JsfInterface.getInstance().getExternalContext());
    return (window == null) ? null : window.getId();
  }

  /**
   * @return whether the application runs as a portlet
   */
  public boolean isPortlet()
  {
    return ExternalContextUtils.isPortlet(JsfInterface.getInstance().getExternalContext());
  }

  /**
   * @return whether the current request posts back a rendered page
   */
  public boolean isPostbackRequest()
  {
    RequestContext rc = RequestContext.getCurrentInstance();
    if (rc != null)
      return rc.isPostback();
    return FacesContext.getCurrentInstance().isPostback();
  }

  /**
   * @return whether the current request is a partial page request, which
   *         renders part of the page only
   */
  public boolean isPartialPageRequest()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    RequestContext rc = RequestContext.getCurrentInstance();
    if (rc != null)
      return rc.isPartialRequest(fc);
    return fc.getPartialViewContext().isPartialRequest();
  }

  /**
   * @param outcome an action outcome, possibly null
   * @return whether the outcome asks for a dialog: it starts with
   *         <code>dialog:</code>
   */
  public boolean isDialogRequestOutcome(String outcome)
  {
    return outcome != null && outcome.startsWith(DIALOG_OUTCOME_PREFIX);
  }

  /**
   * @return whether the current page is shown in a dialog window that
   *         Trinidad's render kit opened
   */
  public boolean isDialogInNewWindow()
  {
    RequestContext rc = RequestContext.getCurrentInstance();
    if (rc == null)
      return false;
    return Boolean.TRUE.equals(rc.getPageFlowScope().get(DIALOG_USED_RENDER_KIT));
  }

  /**
   * @return the parameters the dialog of the current request was launched
   *         with: the contents of Trinidad's page flow scope of the dialog
   *         (a copy; empty when there is no Trinidad request context)
   */
  public Map<String, Object> getInitialDialogParameters()
  {
    Map<String, Object> params = new HashMap<String, Object>();
    RequestContext rc = RequestContext.getCurrentInstance();
    if (rc != null)
      params.putAll(rc.getPageFlowScope());
    return params;
  }

  /**
   * Queues the launch of a view as a dialog through Trinidad's dialog
   * service: the component whose action asked for the dialog receives the
   * launch event (which shows the dialog in a window or in place, as that
   * component says); without such a component the dialog is launched in place.
   * @param viewId the JSF view id of the dialog page
   */
  public void queueLaunchEvent(String viewId)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    UIViewRoot dialogRoot = fc.getApplication().getViewHandler().createView(fc, viewId);
    if (LOG.isFine())
      LOG.fine("ADFc: queuing dialog launch of view " + viewId);
    RequestContext.getCurrentInstance().getDialogService().queueLaunchEvent(dialogRoot);
  }

  /**
   * Closes the current dialog and hands its return value to the page that
   * launched it. The controller ends the dialog's page flow scope itself, so
   * Trinidad's dialog service is asked to return without popping it.
   * @param returnValue the return value, possibly null
   * @param returnParams the named return values, possibly null
   */
  public void returnFromDialog(Object returnValue, Map<String, Object> returnParams)
  {
    if (LOG.isFine())
      LOG.fine("ADFc: returning from dialog, return value = " + returnValue);
    RequestContext.getCurrentInstance().getDialogService().returnFromDialog(returnValue,
                                                                            toObjectMap(returnParams));
  }

  /**
   * Queues a return event on the component that launched the dialog, for a
   * dialog that ends without having shown a page of its own.
   * @param returnValue the return value, possibly null
   * @param returnParams the named return values, possibly null
   */
  public void queueReturnEvent(Object returnValue, Map<String, Object> returnParams)
  {
    if (LOG.isFine())
      LOG.fine("ADFc: queuing dialog return event, return value = " + returnValue);
    RequestContext.getCurrentInstance().getDialogService().queueReturnEvent(returnValue,
                                                                            toObjectMap(returnParams));
  }

  /**
   * Makes the browser show the bookmarkable URL of a view: unless the
   * response is already complete, sends a redirect to the view's URL with
   * the parameters.
   * @param viewId the JSF view id
   * @param params the URL parameters
   * @return whether a redirect was sent
   * @throws IOException if the redirect cannot be sent
   */
  public boolean makeBookmarkable(String viewId, Map<String, String> params)
    throws IOException
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc.getResponseComplete())
      return false;

    String url =
      fc.getApplication().getViewHandler().getRedirectURL(fc, viewId, toUrlParams(params), false);
    fc.getExternalContext().redirect(url);
    fc.responseComplete();
    return true;
  }

  /**
   * Puts parameters into the URL the browser shows for the current view,
   * without loading the page again: a script in the response replaces the
   * browser's current URL with the view's bookmarkable URL.
   * @param params the URL parameters
   * @throws IOException if the script cannot be added
   */
  public void addQueryParameters(Map<String, String> params)
    throws IOException
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    String url = fc.getApplication().getViewHandler().getBookmarkableURL(fc, fc.getViewRoot().getViewId(),
                                                                          toUrlParams(params), false);
    ExtendedRenderKitService service = Service.getRenderKitService(fc, ExtendedRenderKitService.class);
    if (service == null)
    {
      if (LOG.isFine())
        LOG.fine("ADFc: the render kit cannot add scripts, the browser URL stays as it is");
      return;
    }
    String script = "if (window.history && window.history.replaceState) " +
                    "window.history.replaceState(window.history.state, '', '" + escapeScript(url) + "');";
    service.addScript(fc, script);
  }

  private static Map<String, List<String>> toUrlParams(Map<String, String> params)
  {
    Map<String, List<String>> urlParams = new HashMap<String, List<String>>();
    if (params != null)
    {
      for (Map.Entry<String, String> param : params.entrySet())
      {
        if (param.getValue() == null)
          continue;
        List<String> values = new ArrayList<String>(1);
        values.add(param.getValue());
        urlParams.put(param.getKey(), values);
      }
    }
    return urlParams;
  }

  private static String escapeScript(String text)
  {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '\\' || c == '\'')
        sb.append('\\').append(c);
      else if (c == '<')
        sb.append("\\x3c");
      else
        sb.append(c);
    }
    return sb.toString();
  }

  private static Map<Object, Object> toObjectMap(Map<String, Object> map)
  {
    return (map == null) ? null : new HashMap<Object, Object>(map);
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(AdfvInterface.class);

  private static final AdfvInterface sInstance = new AdfvInterface();

  private static final String DIALOG_OUTCOME_PREFIX = "dialog:";

  // key of Trinidad's page flow scope entry telling that the dialog was
  // launched through the render kit, i.e. in a window of its own
  private static final String DIALOG_USED_RENDER_KIT = "org.apache.myfaces.trinidadinternal.DialogUsedRK";
}
