package oracle.adfinternal.controller.savepoint;

import java.util.UUID;

import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adf.controller.savepoint.SavePointManager;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.engine.ControlFlowEngine;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.state.RootViewPortSaveState;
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
   * Creates a save point of the current state of the request's window.
   * @return the id of the new save point
   */
  @Override
  public String createSavePoint()
  {
    // A null attributes argument stores a save point with no attributes.
    return createSavePoint(null);
  }

  /**
   * Creates a save point of the current state of the request's window.
   * @param attributes the attributes stored with the save point, or null
   * @return the id of the new save point
   */
  @Override
  public String createSavePoint(SavePointAttributes attributes)
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    RootViewPortContextImpl rootViewPort = adfcContext.getCurrentRootViewPort();
    // the state as it is now, not as the last rendered page showed it
    rootViewPort.createInMemorySavePoint(adfcContext);
    // A null id makes the save point get a newly generated one. The fresh in-memory save point
    // taken just above is the one stored, not the one from the last render.
    return createAndStoreSavePoint(null, attributes, rootViewPort,
                                   rootViewPort.getPageFlowStack().peek());
  }

  /**
   * Stores a save point of a window: the in-memory save point its root view
   * port took when its page was last rendered, or else its state now.
   * @param savePointId the id of the save point, or null for a new one
   * @param attributes the attributes stored with the save point, or null
   * @param rootViewPort the root view port of the window
   * @param stackEntry the task flow the save point is made for
   * @return the id of the save point
   */
  public String createAndStoreSavePoint(String savePointId, SavePointAttributes attributes,
                                        RootViewPortContextImpl rootViewPort,
                                        PageFlowStackEntry stackEntry)
  {
    // A caller that passes an id stores the save point under that id; null gets a random one.
    String id = (savePointId == null) ? generateSavePointId() : savePointId;
    // The in-memory save point taken when the page was last rendered is preferred, so the stored
    // state matches what the user last saw.
    RootViewPortSaveState.SerializedForm saveState = rootViewPort.getInMemorySavePoint();
    if (saveState == null)
    {
      // There was no render snapshot, so the state is taken as it is now, as createSavePoint does.
      rootViewPort.createInMemorySavePoint(AdfcContext.getCurrentInstance());
      saveState = rootViewPort.getInMemorySavePoint();
    }
    storeSavePoint(id, new SavePointImpl(attributes, SavePointUtil.getOwner(), saveState));

    if (LOG.isFine())
      LOG.fine("ADFc: save point " + id + " created in task flow " +
               ((stackEntry == null) ? null : stackEntry.getTaskFlowDefinitionId()));
    return id;
  }

  /**
   * Deletes a save point of the current user.
   * @param savePointId the id of the save point
   */
  @Override
  public void removeSavePoint(String savePointId)
  {
    removeSavePointImpl(savePointId);
  }

  /**
   * Deletes all save points of the current user.
   */
  @Override
  public void clearSavePoints()
  {
    clearSavePointsImpl();
  }

  /**
   * @return a new save point id, unique everywhere
   */
  protected String generateSavePointId()
  {
    // A random UUID, so ids need no counter shared between stores or nodes.
    return UUID.randomUUID().toString();
  }

  /**
   * @return how long, in seconds, a new save point is kept, as configured
   */
  protected long getSavePointTimeToLive()
  {
    // The value is in seconds.
    return SavePointUtil.getSavePointTimeToLive();
  }

  /**
   * Reads a stored save point of the current user.
   * @param savePointId the id of the save point
   * @return the save point, or null if there is none (or it expired)
   */
  public abstract SavePointImpl getSavePointImpl(String savePointId);

  /**
   * Stores a save point.
   * @param savePointId the id of the save point
   * @param savePoint the save point
   */
  public abstract void storeSavePoint(String savePointId, SavePointImpl savePoint);

  /**
   * Deletes a stored save point of the current user.
   * @param savePointId the id of the save point
   */
  public abstract void removeSavePointImpl(String savePointId);

  /**
   * Deletes all stored save points of the current user.
   */
  public abstract void clearSavePointsImpl();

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

    // Returns whether routing reached a view to render.
    boolean viewReached = ControlFlowEngine.getInstance().invokeSavePointRestore(adfcContext, savePointId);
    JsfInterface jsf = JsfInterface.getInstance();
    // Without a view, the response is marked complete so JSF renders nothing over what routing
    // already answered, such as a redirect.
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
  public void restoreSavePointState(AdfcContext adfcContext, String savePointId)
  {
    SavePointImpl savePoint = getSavePointImpl(savePointId);
    // An unknown or expired id is an error, logged and thrown, not a silent no-op.
    if (savePoint == null)
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVEPOINT_RETRIEVE_FAILED, null,
                                                         savePointId);

    // The save point keeps its state in serialized form; it is deserialized before it is made
    // current.
    RootViewPortSaveState saveState = RootViewPortSaveState.deserialize(savePoint.getSaveState());
    adfcContext.getControllerState().restoreSaveState(adfcContext, saveState);
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(SavePointManagerImpl.class);
}
