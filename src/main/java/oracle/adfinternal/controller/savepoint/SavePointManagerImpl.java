package oracle.adfinternal.controller.savepoint;

import oracle.adf.controller.savepoint.SavePointManager;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.engine.ControlFlowEngine;
import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Base of the controller's save point managers, which store save points in
 * different places.
 */
public abstract class SavePointManagerImpl
  extends SavePointManager
{
  /**
   * Creates a save point manager.
   */
  protected SavePointManagerImpl()
  {
  }

  /**
   * Stores a save point of a window (the window id provider's implicit save
   * point when a window with a critical task flow unloads its page).
   * @param savePointId the id of the save point, or null for a new one
   * @param attributes the attributes stored with the save point, or null
   * @param rootViewPort the root view port of the window
   * @param stackEntry the task flow the save point is made for
   * @return the id of the save point
   */
  public abstract String createAndStoreSavePoint(String savePointId, SavePointAttributes attributes,
                                                 RootViewPortContextImpl rootViewPort,
                                                 PageFlowStackEntry stackEntry);

  /**
   * Restores a save point: the control flow engine runs the save point
   * restore, then JSF renders the restored view (or, when routing reached
   * no view, e.g. it redirected, renders nothing more).
   * @param adfcContext the ADFc request context
   * @param savePointId the id of the save point
   */
  public void restoreSavePoint(AdfcContext adfcContext, String savePointId)
  {
    if (LOG.isFine())
      LOG.fine("ADFc: restoring save point " + savePointId);

    boolean viewReached = ControlFlowEngine.getInstance().invokeSavePointResore(adfcContext, savePointId);
    JsfInterface jsf = JsfInterface.getInstance();
    if (viewReached)
      jsf.renderResponse();
    else
      jsf.responseComplete();
  }

  /**
   * Reads a save point and makes the state it holds current: the root view
   * port with its page-flow and view scopes.
   * @param adfcContext the ADFc request context
   * @param savePointId the id of the save point
   */
  public abstract void restoreSavePointState(AdfcContext adfcContext, String savePointId);

  private static final ADFLogger LOG = LogUtils.createADFLogger(SavePointManagerImpl.class);
}
