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
  private static DBSavePointManagerImpl sInstance;
  private SavePointDBPersistManager mPMgr;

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
    mPMgr = new SavePointDBPersistManager();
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
    if ((id == null) || (id.length() == 0))
    {
      LOG.fine("ADFc: Null save point id specified.");
      return null;
    }

    Timer t = LogUtils.getTimer(ControllerTimerDef.SAVEPOINT_GET);
    try
    {
      t.start();
      SavePointImpl savePoint = mPMgr.retrieveSavePoint(id);
      t.stop();
      if (savePoint == null)
      {
        LOG.fine("ADFc: Null save point retrieved for id = " + id);
      }
      return savePoint;
    }
    finally
    {
      t.cleanup();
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
    Timer t = LogUtils.getTimer(ControllerTimerDef.SAVEPOINT_GET_ATTRS);
    SavePointAttributes attrs = null;
    try
    {
      t.start();
      attrs = mPMgr.retrieveSavePointAttributes(id);
      t.stop();
      return attrs;
    }
    finally
    {
      t.cleanup();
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
    if (savePointId == null)
    {
      id = generateSavePointId();
    }
    long expiration = getSavePointTimeToLive();

    Timer t = LogUtils.getTimer(ControllerTimerDef.SAVEPOINT_PUT);
    try
    {
      t.start();
      mPMgr.insertSavePoint(id, expiration, savePoint);
      t.stop();
    }
    finally
    {
      t.cleanup();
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
    Timer t = LogUtils.getTimer(ControllerTimerDef.SAVEPOINT_REMOVE);
    try
    {
      t.start();
      mPMgr.deleteSavePoint(id);
      t.stop();
    }
    finally
    {
      t.cleanup();
    }
  }

  /**
   * Remove all save points.
   */
  @Override
  public void clearSavePointsImpl()
  {
    Timer t = LogUtils.getTimer(ControllerTimerDef.SAVEPOINT_CLEAR);
    try
    {
      t.start();
      mPMgr.deleteAllSavePoints();
      t.stop();
    }
    finally
    {
      t.cleanup();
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
    Timer t = LogUtils.getTimer(ControllerTimerDef.SAVEPOINT_LIST);
    try
    {
      t.start();
      List<String> savePointIds = mPMgr.querySavePointIds();
      t.stop();
      return savePointIds;
    }
    finally
    {
      t.cleanup();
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
    return mPMgr;
  }

  public void setPersistManager(SavePointDBPersistManager pmgr)
  {
    mPMgr = pmgr;
  }

  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
    cleanup();
  }
}
