package oracle.adfinternal.controller.application;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.engine.ControlFlowEngine;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.DialogRequest;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Handles <code>/adf.dialog-request</code>, the view a task flow call that
 * runs as a dialog has the view layer launch: in the dialog window's own
 * request, it invokes the task flow of the calling view port's dialog
 * request in a root view port of the dialog window and provides the view
 * the task flow reaches.
 */
public class DialogRequestHandler extends BaseRequestHandlerImpl
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(DialogRequestHandler.class);

  @Override
  public UIViewRoot doCreateView(AdfcContext adfcContext, FacesContext facesContext, String viewId)
  {
    // the calling request makes this view only to launch the dialog; the
    // dialog window's request makes it as the view of the request
    ViewPortContextImpl parent = adfcContext.getCurrentViewPort();
    if (!"/adf.dialog-request".equals(viewId) || facesContext.getViewRoot() != null ||
        parent == null || parent.getDialogRequest() == null)
    {
      return null;
    }

    DialogRequest dialogRequest = parent.getDialogRequest();
    parent.setDialogRequest(null);
    if (LOG.isFine())
    {
      LOG.fine("ADFc: invoking task flow " + dialogRequest.getTaskFlowId() + " as a dialog of view port " +
               parent.getViewPortId());
    }
    adfcContext.getControllerState().createTaskFlowDialogViewPort(parent);
    boolean viewReached =
      ControlFlowEngine.getInstance().invokeDialogTaskFlow(adfcContext, dialogRequest.getTaskFlowCallId(),
                                                           dialogRequest.getTaskFlowId(),
                                                           dialogRequest.getInputValues(),
                                                           dialogRequest.getParentDCFrame());
    if (viewReached)
      JsfInterface.getInstance().renderResponse();
    else
      JsfInterface.getInstance().responseComplete();
    return facesContext.getViewRoot();
  }
}
