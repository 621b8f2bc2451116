/*
 * Restores a save point when a request creates the view "/adf.save-point-restore" and returns null
 * for any other view id. doCreateView checks the view id, delegates to restoreSavePointByUrl, and
 * then returns whatever view root the faces context holds once the restore has run. The restore
 * takes its save point id from the request parameters. When no id is present, it marks the
 * response complete and throws a controller exception.
 */
package oracle.adfinternal.controller.application;

import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import oracle.adf.controller.ControllerContext;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.savepoint.SavePointManagerImpl;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.Utils;

public class SavePointRestoreHandler
          extends BaseRequestHandlerImpl
{
  /**
   * Set up our own logger.
   */
  private static final ADFLogger LOG = 
                LogUtils.createADFLogger(SavePointRestoreHandler.class);

  /**
   * Create a SavePointRestoreHandler.
   */
  public SavePointRestoreHandler()
  {
    super();
    
    if (LOG.isFine())
    {
      LOG.fine("ADFc: SavePointRestoreHandler instantiated");
    }
  }

  @Override
  public UIViewRoot doCreateView(AdfcContext adfcContext, 
                                 FacesContext facesContext, 
                                 String viewId)
  {
    // Process URL restore requests.
    UIViewRoot result = null;
    // Exact, case-sensitive match, so "/adf.save-point-restore/x" gets no restore and a null
    // result.
    if (viewId.equals("/adf.save-point-restore"))
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: Invoking save point restore by URL.");
      }
      restoreSavePointByUrl(adfcContext);

      // The root is read only after the restore, so it is the view the restore left on the faces
      // context, which may be null.
      result = facesContext.getViewRoot();
    }
    return result;
  }
  
  /**
   * Restore a save point by URL.
   * 
   * @see oracle.adf.controller.savepoint.SavePointManager
   */
  private void restoreSavePointByUrl(AdfcContext adfcContext)
  { 
    Map<String, String> requestParams = JsfInterface.getInstance().getRequestParameterMap();
    // The save point ID is read from 'adf.savePointId', falling back to
    // '_save-point-id'.
    String savePointId = requestParams.get("adf.savePointId");
    // If a request carries both parameters, adf.savePointId wins and _save-point-id is never read.
    if (savePointId == null)
    {
      savePointId = requestParams.get("_save-point-id");
      if (savePointId == null)
      {
        // No save point ID -- complete the response and fail.
        JsfInterface.getInstance().responseComplete();
        throw Utils.createAndLogControllerException(ExceptionKey.SAVEPOINT_ID_NULL,
                                                    null);
      }
    }
    // Restore to the specified save point. 
    ControllerContext context = ControllerContext.getInstance();
    // The cast requires the context's save point manager to be a SavePointManagerImpl; any other
    // implementation fails here with a ClassCastException.
    SavePointManagerImpl mgr =
      (SavePointManagerImpl)context.getSavePointManager();

    mgr.restoreSavePoint(adfcContext,
                         savePointId);
  }
}
