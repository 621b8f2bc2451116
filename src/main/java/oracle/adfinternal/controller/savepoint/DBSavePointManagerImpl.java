package oracle.adfinternal.controller.savepoint;

import java.util.List;

import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * SavePointManagerImpl whose save points are persisted in a database.
 */
public class DBSavePointManagerImpl extends SavePointManagerImpl
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(DBSavePointManagerImpl.class);
  /**
   * Lazily created shared instance, guarded by the synchronized getInstance.
   */
  private static DBSavePointManagerImpl sInstance;
  private SavePointDBPersistManager mPersistManager;

  public static synchronized DBSavePointManagerImpl getInstance()
  {
    if (sInstance == null)
    {
      sInstance = new DBSavePointManagerImpl();
    }
    return sInstance;
  }

  private DBSavePointManagerImpl()
  {
    mPersistManager = new SavePointDBPersistManager();
  }

  /**
   * Retrieve the save point with a given id
   *
   * @param id   The save point id
   * @return The save point (or null, if no save point was found with this id)
   */
  @Override
  public SavePointImpl getSavePointImpl(String id)
  {
    // Null or empty ids return null without reaching the persist manager.
    if ((id == null) || (id.length() == 0))
    {
      LOG.fine("ADFc: Null save point id specified.");
      return null;
    }

    // The timer is stopped only when retrieval returns normally. cleanup in the finally block runs
    // either way.
    Timer timer = LogUtils.getTimer(ControllerTimerDef.SAVEPOINT_GET);
    try
    {
      timer.start();
      SavePointImpl savePoint = mPersistManager.retrieveSavePoint(id);
      timer.stop();
      if (savePoint == null)
      {
        LOG.fine("ADFc: Null save point retrieved for id = " + id);
      }
      return savePoint;
    }
    finally
    {
      timer.cleanup();
    }
  }

  /**
   * Retrieve the save point attributes with a given id
   *
   * @param id The save point id
   * @return The save point attributes (or null, if no save point was found with this id)
   */
  public SavePointAttributes getSavePointAttributes(String id)
  {
    // Unlike getSavePointImpl, the id is passed through without a null or empty check.
    Timer timer = LogUtils.getTimer(ControllerTimerDef.SAVEPOINT_GET_ATTRS);
    SavePointAttributes attrs = null;
    try
    {
      timer.start();
      attrs = mPersistManager.retrieveSavePointAttributes(id);
      timer.stop();
      return attrs;
    }
    finally
    {
      timer.cleanup();
    }
  }

  /**
   * Store a save point with a given id. If no id is given, create a new one.
   *
   * @param savePointId The save point id
   * @param savePoint   The save point to store
   */
  @Override
  public void storeSavePoint(String savePointId, SavePointImpl savePoint)
  {
    if (savePoint == null)
    {
      LOG.fine("ADFc: null save point to store.");
      return;
    }

    String id = savePointId;
    // Only null gets a generated id. An empty string is stored as the id.
    if (savePointId == null)
    {
      id = generateSavePointId();
    }
    // The time to live is passed to the database row as its expiration.
    long expiration = getSavePointTimeToLive();

    Timer timer = LogUtils.getTimer(ControllerTimerDef.SAVEPOINT_PUT);
    try
    {
      timer.start();
      mPersistManager.insertSavePoint(id, expiration, savePoint);
      timer.stop();
    }
    finally
    {
      timer.cleanup();
    }
  }

  /**
   * Remove the save point with a given id.
   *
   * @param id The id of the save point to remove
   */
  @Override
  public void removeSavePointImpl(String id)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.SAVEPOINT_REMOVE);
    try
    {
      timer.start();
      mPersistManager.deleteSavePoint(id);
      timer.stop();
    }
    finally
    {
      timer.cleanup();
    }
  }

  /**
   * Remove all save points.
   */
  @Override
  public void clearSavePointsImpl()
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.SAVEPOINT_CLEAR);
    try
    {
      timer.start();
      mPersistManager.deleteAllSavePoints();
      timer.stop();
    }
    finally
    {
      timer.cleanup();
    }
  }

  /**
   * List all the save point ids
   * 
   * @return A list of save points ids
   */
  @Override
  public List<String> listSavePointIds()
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.SAVEPOINT_LIST);
    try
    {
      timer.start();
      List<String> savePointIds = mPersistManager.querySavePointIds();
      timer.stop();
      return savePointIds;
    }
    finally
    {
      timer.cleanup();
    }
  }

  /**
   * Cleanup of this save point manager.
   */
  public void cleanup()
  {
    // no-op for database save point cache
  }

  public SavePointDBPersistManager getPersistManager()
  {
    return mPersistManager;
  }

  /**
   * Replaces the store for the shared singleton, so every caller of getInstance sees the new
   * manager.
   */
  public void setPersistManager(SavePointDBPersistManager persistManager)
  {
    mPersistManager = persistManager;
  }

  /**
   * cleanup is a no-op here, so finalization only chains to the superclass.
   */
  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
    cleanup();
  }
}
