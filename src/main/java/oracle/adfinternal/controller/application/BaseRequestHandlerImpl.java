package oracle.adfinternal.controller.application;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import oracle.adfinternal.controller.state.AdfcContext;

/**
 * Base of the handlers of the controller's own URLs (/adf.task-flow,
 * /adf.task-flow-return, /adf.save-point-restore, ...): when JSF creates the
 * view of such a URL, the handler does the work the URL asks for and
 * provides the view to render.
 */
public abstract class BaseRequestHandlerImpl
{
  /**
   * Creates a request handler.
   */
  public BaseRequestHandlerImpl()
  {
  }

  /**
   * Handles the request for a view id.
   * @param adfcContext the ADFc request context
   * @param facesContext the JSF context of the request
   * @param viewId the view id of the request
   * @return the view to process, or null if this handler does not handle
   *         the view id
   */
  public abstract UIViewRoot doCreateView(AdfcContext adfcContext,
                                          FacesContext facesContext,
                                          String viewId);
}
