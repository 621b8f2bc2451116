package oracle.adfinternal.controller.savepoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.savepoint.SavePoint;
import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

import org.apache.myfaces.trinidadinternal.util.ObjectInputStreamResolveClass;

/**
 * Stores, retrieves, and deletes save point information in a database
 * table.
 */

public class DBPersistManager
{
  private static final ADFLogger LOG =
    LogUtils.createADFLogger(DBPersistManager.class);
  
  private static final int SQL_ERROR_TABLE_ALREADY_EXISTS    = 955;
  private static final int SQL_ERROR_TABLE_DOES_NOT_EXIST    = 942;

  /** Save point table name constant */
  public static final String TABLE_NAME = "ORADFCSAVPT";
  
  /** Suffix of the name of the index on the save point table's OWNER_ID */
  private static final String INDEX_NAME = "_F1";

  private static final int PARAM_1 = 1;
  private static final int PARAM_2 = 2;
  private static final int PARAM_3 = 3;
  private static final int PARAM_4 = 4;
  private static final int PARAM_5 = 5;
  private static final int PARAM_6 = 6;

  /**
   * Flag for whether the save point database table has been checked/created.
   */
  private boolean mTableCreated;

  /**
   * Closes the given database connection. Will call rollback and then close
   * on the given connection. 
   */
  protected synchronized void closeConnection(
    Connection conn
    )
  {
    // To protect against possible invalid programmatic calls pass nothing
    // to do if the connection is null.
    if (null == conn)
      return;
    
    try
    {
      // Connections run without auto-commit, so rolling back first discards anything not
      // explicitly committed before the connection is released.
      conn.rollback();
    }
    catch (SQLException sqlex)
    {
      throw SavePointUtil.createAndLogSavePointException(
        ExceptionKey.SAVEPOINT_CONN_CLOSE_FAILED, sqlex);
    }
    finally
    {
      // Close runs even when rollback throws; if both throw, the close failure replaces the
      // rollback one.
      try
      {
        conn.close();
      }
      catch (SQLException sqlex)
      {
        throw SavePointUtil.createAndLogSavePointException(
          ExceptionKey.SAVEPOINT_CONN_CLOSE_FAILED, sqlex);
      }
    }  
  }

  /**
   * Calls commit on the given database connection. Will throw exception
   * if invoked on a closed connection.
   */
  private synchronized void commit(
    Connection conn
    )
  {
    try
    {
      conn.commit();
    }
    catch (SQLException sqlex)
    {
      throw SavePointUtil.createAndLogSavePointException(
        ExceptionKey.SAVEPOINT_COMMIT_FAILED, sqlex);
    }
  }

  /**
   * Drop all save point data tables and objects.
   */
  protected synchronized void dropTable(
    Connection conn 
    )
  {
    // Dropping is a no-op when the table cannot be queried.
    if (!persistentObjectsExists(conn))
      return;
    
    StringBuilder sql = new StringBuilder( "DROP TABLE " );
    sql.append( TABLE_NAME );

    // Attempt to drop the table which will cause deletion of any PK related
    // constraint.
    createAndExecuteStatement(conn, sql.toString());

    mTableCreated = false;
  }

  /**
   * Creates all table related structures for saving, retrieving, and deleting
   * save points. Will not re-create the table if one already exists.
   */
  protected synchronized void createTable(
    Connection conn 
    )
  {
    // The flag saves a probe query on every call once the table is known; dropTable clears it.
    if (mTableCreated)
    {
      // Current save point table has already been checked/created.
      return;
    }
    else if (persistentObjectsExists(conn))
    {
      // Save point table has already been created from a previous invocation.
      mTableCreated = true;
      return;
    }
    
    String sql = sqlCreateTable();
    try
    {
      createAndExecuteStatement(conn, sql);
    }
    catch (SavePointException sex)
    {
      // Another server sharing the datastore created it meanwhile.
      if (!(sex.getCause() instanceof SQLException) ||
          ((SQLException)sex.getCause()).getErrorCode() != sqlTableExistsErrorCode())
        throw sex;
      mTableCreated = true;
      return;
    }

    sql = sqlCreateIndex();
    
    createAndExecuteStatement(conn, sql);

    mTableCreated = true;
  }

  /**
   * Returns the SavePoint DB connection.
   */
  protected Connection getConnection()
  {
    return SavePointDBConnectionFactory.getInstance().getConnection();
  }

  /**
   * Inserts a save point identified by id for the user owner into the current
   * save point datastore.
   */
  public synchronized void insertSavePoint(
    Connection conn , String id, long expiration, SavePointImpl savePoint
    )
  {
    // A connection obtained here is closed here; a connection passed in stays open and only the
    // statement is closed.
    boolean closeConnection = false;
    // The generated save point id should already be valid.
    if ((null == savePoint) || !validateSavePointId(id))
      return;

    Connection connection = conn;
    
    if (null == connection)
    {
      connection = getConnection();
      closeConnection = true;
    }

    OracleCallableStatement stmt = null;
    StringBuilder sql = new StringBuilder( "BEGIN INSERT INTO \"" );
    sql.append( TABLE_NAME );
    // The expiration is in seconds and Oracle DATE arithmetic counts in days, so dividing by 86400
    // converts it; for example, 1800 gives sysdate + 1/48 day, which is 30 minutes.
    sql.append( "\" values (:1, sysdate, :2, :3, :4, sysdate + :5 / 86400, " ); 
    // The row is inserted with an empty LOB and its locator is returned into :6, so the serialized
    // bytes are streamed in afterwards rather than bound as a parameter.
    sql.append( "empty_blob())" );
    sql.append( " returning SAVE_POINT into :6; end;" );

    try
    {
      // Unlikely but if missing create the table.
      createTable(connection);

      byte[] blob = serializeSavePoint(savePoint);

      LOG.fine("ADFc: Insert save point id = " + id + ", expiration = " +
                  Long.toString(expiration) + ", blob length = " + blob.length);

      CallableStatement cs = connection.prepareCall( sql.toString() );
      // The statement is unwrapped for Oracle-specific calls. With escape processing off, the SQL
      // text reaches the driver unchanged.
      stmt = cs.unwrap(OracleCallableStatement.class);
      stmt.setEscapeProcessing(false);

      // SAVE_POINT_ID
      stmt.setString( PARAM_1 , id );

      // OWNER_ID
      stmt.setString( PARAM_2, savePoint.getOwner());

      // VERSION
      stmt.setString( PARAM_3, SavePointUtil.getCurrentVersion());

      // DESCRIPTION
      SavePointAttributes attrs = savePoint.getAttributes();
      // DESCRIPTION is nullable, so a save point without attributes stores null.
      String description = null;
      if (attrs != null)
      {
        description = attrs.getDescription();
      }
      stmt.setString( PARAM_4, description );

      // EXPIRE_DT
      stmt.setLong( PARAM_5, expiration );

      // SAVE_POINT
      stmt.registerOutParameter( PARAM_6, java.sql.Types.BLOB);

      stmt.execute();

      // Update the serialized save point data and commit.
      updateSavepointBlob( blob, PARAM_6 , stmt );
  
      commit( connection );
    }
    catch ( SQLException sqlex )
    {
      throw SavePointUtil.createAndLogSavePointException(
        ExceptionKey.SAVEPOINT_INSERT_FAILED, sqlex, id );
    }
    catch (IOException ioex)
    {
      throw SavePointUtil.createAndLogSavePointException(
          ExceptionKey.SAVEPOINT_INSERT_FAILED, ioex, id);
    }
    finally
    {
      if (closeConnection)
      {
        closeStatementAndConnection(connection, stmt);
      }
      else
      {
        closeStatement(stmt);
      }
    }
  }

  /**
   * Removes the save point identified by id for the user owner from the
   * current store.
   */
  public synchronized void deleteSavePoint(
    Connection conn , String id
    )
  {
    boolean closeConnection = false;

    if (!validateSavePointId(id))
      return;
    
    Connection connection = conn;

    if (null == connection)
    {
      connection = getConnection();
      closeConnection = true;
    }

    LOG.fine("ADFc: Delete save point id = " + id );

    StringBuilder sql = new StringBuilder( "DELETE FROM \"" );
    sql.append( TABLE_NAME );
    sql.append( "\" WHERE SAVE_POINT_ID=:1" );
    // SQL '=' never matches NULL, so the second branch lets a null owner match rows stored with a
    // null OWNER_ID.
    sql.append( " AND (OWNER_ID=:2 OR (OWNER_ID IS NULL AND :3 IS NULL))" );
    
    OraclePreparedStatement stmt = null;

    try
    {
      createTable(connection);

      PreparedStatement ps = connection.prepareStatement( sql.toString() );
      stmt = ps.unwrap(OraclePreparedStatement.class);
      stmt.setEscapeProcessing(false);
      stmt.setString( PARAM_1 , id );

      String owner = SavePointUtil.getOwner();
      // The same owner is bound to both :2 and :3 because each placeholder is bound by position.
      stmt.setString( PARAM_2, owner);
      stmt.setString( PARAM_3, owner);

      stmt.execute();

      commit( connection );
    }
    catch ( SQLException sqlex )
    {
      // A missing table means there is nothing to delete, so this returns quietly instead of
      // failing.
      if ( SQL_ERROR_TABLE_DOES_NOT_EXIST == sqlex.getErrorCode() )
      {
        return;
      }
      throw SavePointUtil.createAndLogSavePointException(
        ExceptionKey.SAVEPOINT_DELETE_FAILED, sqlex);
    }
    finally
    {
      if (closeConnection)
      {
        closeStatementAndConnection(connection, stmt);
      }
      else
      {
        closeStatement(stmt);
      }
    }
  }

  /**
   * Removes all save points from the current datastore which are owned
   * by the current user.
   */
  public synchronized void deleteAllSavePoints(
    Connection conn
    )
  {
    boolean closeConnection = false;

    Connection connection = conn;
    
    if (null == connection)
    {
      connection = getConnection();
      closeConnection = true;
    }

    String owner = SavePointUtil.getOwner();
    
    LOG.fine("ADFc: Deleting all save points for user = " + owner );

    StringBuilder sql = new StringBuilder( "DELETE FROM \"" );
    sql.append( TABLE_NAME );
    sql.append( "\" WHERE (OWNER_ID=:1 OR (OWNER_ID IS NULL AND :2 IS NULL))" );

    OraclePreparedStatement stmt = null;

    try
    {
      createTable(connection);

      PreparedStatement ps = connection.prepareStatement( sql.toString() );
      stmt = ps.unwrap(OraclePreparedStatement.class);
      stmt.setEscapeProcessing(false);
      stmt.setString( PARAM_1, owner);
      stmt.setString( PARAM_2, owner);

      stmt.execute();

      commit( connection );
    }
    catch ( SQLException sqlex )
    {
      if ( SQL_ERROR_TABLE_DOES_NOT_EXIST == sqlex.getErrorCode() )
      {
        return;
      }
      throw SavePointUtil.createAndLogSavePointException(
        ExceptionKey.SAVEPOINT_DELETEALL_FAILED, sqlex, owner);
    }
    finally
    {
      if (closeConnection)
      {
        closeStatementAndConnection(connection, stmt);
      }
      else
      {
        closeStatement(stmt);
      }
    }
  }

  /**
   * Returns the current list of valid non-expired save point ids available to
   * the current user.
   */
  public List<String> querySavePointIds(
    Connection conn
    )
  {
    boolean closeConnection = false;

    Connection connection = conn;

    if (null == connection)
    {
      connection = getConnection();
      closeConnection = true;
    }

    LOG.fine("ADFc: Query save point ids for the current user.");

    OraclePreparedStatement stmt = null;
    OracleResultSet rslt = null;
    StringBuilder sql = new StringBuilder( "SELECT SAVE_POINT_ID FROM \"" );
    sql.append( TABLE_NAME );
    sql.append( "\" WHERE EXPIRE_DT > SYSDATE " );
    sql.append( " AND (OWNER_ID=:1 OR (OWNER_ID IS NULL AND :2 IS NULL))" );
    // Save points written under a different version are never listed.
    sql.append( " AND (VERSION=:3)" );

    try
    {
      // Verify that the table exists.
      createTable(connection);

      List<String> ids = new ArrayList<String>();

      PreparedStatement ps = connection.prepareStatement( sql.toString() );
      stmt = ps.unwrap(OraclePreparedStatement.class);
      stmt.setEscapeProcessing(false);

      String owner = SavePointUtil.getOwner();
  
      // Load owner data into the query.
      stmt.setString( PARAM_1, owner);
      stmt.setString( PARAM_2, owner);

      // VERSION
      stmt.setString( PARAM_3, SavePointUtil.getCurrentVersion());

      rslt = (OracleResultSet) stmt.executeQuery();

      while ( rslt.next() )
        ids.add( rslt.getString( 1 ) );

      return ids;
    }
    catch ( SQLException sqlex )
    {
      if ( SQL_ERROR_TABLE_DOES_NOT_EXIST == sqlex.getErrorCode() )
      {
        // The list returned on a missing table is immutable, unlike the ArrayList from the normal
        // path.
        return Collections.emptyList();
      }
      throw SavePointUtil.createAndLogSavePointException(
        ExceptionKey.SAVEPOINT_QUERY_FAILED, sqlex );
    }
    finally
    {
      // The nested finally still closes the statement and connection when closing the result set
      // throws.
      try
      {
        closeResultSet( rslt );
      }
      finally
      {
        if (closeConnection)
        {
          closeStatementAndConnection(connection, stmt);
        }
        else
        {
          closeStatement(stmt);
        }
      }
    }
  }

  /**
   * Returns the in-memory SavePoint data structure as obtained from the current
   * datastore.
   * @param id - SavePoint id for the user's requested SavePoint in the context
   *             of the current user's state
   * @return SavePoint data structure - or <br/>
   *         null if the savePoint id has expired 
   */
  public synchronized SavePointImpl retrieveSavePoint(
    Connection conn, String id 
    )
  {
    boolean closeConnection = false;
    
    if (!validateSavePointId(id))
      return null;
    
    Connection connection = conn;

    if (null == connection)
    {
      connection = getConnection();
      closeConnection = true;
    }

    LOG.fine("ADFc: Retrieve save point id = " + id );
    
    SavePointImpl savePoint = null; 
    OraclePreparedStatement stmt = null;
    OracleResultSet rslt = null;
    InputStream is = null;
    StringBuilder sql = new StringBuilder( "SELECT SAVE_POINT FROM \""+ TABLE_NAME +"\"" );
    sql.append( " WHERE SAVE_POINT_ID=:1 AND EXPIRE_DT > SYSDATE");
    sql.append( " AND (OWNER_ID=:2 OR (OWNER_ID IS NULL AND :3 IS NULL))" );
    sql.append( " AND (VERSION=:4)" );
   
    try
    {
      // Verify that the table exists.
      createTable(connection);

      PreparedStatement ps =  connection.prepareStatement( sql.toString() );
      stmt = ps.unwrap(OraclePreparedStatement.class);
      stmt.setEscapeProcessing(false);
      // This index is result column 1 (SAVE_POINT), not bind parameter 1; the two happen to share
      // the number.
      stmt.defineColumnType( PARAM_1 , java.sql.Types.BLOB );
      stmt.setString( PARAM_1, id );

      String owner = SavePointUtil.getOwner();
      // Load owner data into the query.
      stmt.setString( PARAM_2, owner);
      stmt.setString( PARAM_3, owner);
      stmt.setString( PARAM_4, SavePointUtil.getCurrentVersion());

      rslt = (OracleResultSet) stmt.executeQuery();

      // SAVE_POINT_ID is the primary key, so there is at most one row; no row means the id is
      // expired, belongs to another owner or version, or is absent, and null is returned.
      if ( rslt.next() )
      {
        java.sql.Blob blob = rslt.getBlob( 1 );
        is = blob.getBinaryStream();
        savePoint = deserializeSavePoint( is );
      }
    }
    catch ( SQLException sqlex )
    {
      if ( SQL_ERROR_TABLE_DOES_NOT_EXIST == sqlex.getErrorCode() )
      {
        return null;
      }
      throw SavePointUtil.createAndLogSavePointException(
        ExceptionKey.SAVEPOINT_RETRIEVE_FAILED, sqlex, id );
    }
    finally
    {
      try
      {
        // The blob stream is closed before its result set.
        if ( null != is )
        {
          try
          {
            is.close();
          }
          catch ( IOException ioex )
          {
            throw SavePointUtil.createAndLogSavePointException(null, ioex);
          }
        }
        closeResultSet( rslt );
      }
      finally
      {
        if (closeConnection)
        {
          closeStatementAndConnection(connection, stmt);
        }
        else
        {
          closeStatement(stmt);
        }
      }
    }
    return savePoint;
  }

  /**
   * Uses its own connection, which is opened and closed inside retrieveSavePoint. Returns null for
   * an invalid, expired or missing id.
   */
  public synchronized SavePointAttributes retrieveSavePointAttributes(String id)
  {
    SavePoint sp = retrieveSavePoint(null,id);
    if (sp != null)
    {
      return sp.getAttributes();
    }
    return null;
  }

  /**
   * Attempts to close the given statement object.
   *
   * @param stmt Statement to be closed
   */
  private void closeStatement(
    Statement stmt
    )
  {
    try
    {
      if (null != stmt)
      {
        stmt.close();
      }
    }
    catch (SQLException sqlex)
    {
      throw SavePointUtil.createAndLogSavePointException(null, sqlex);
    }
  }

  /**
   * Attempts to close the given statement object and then the given
   * connection.
   *
   * @param connection Connection to be closed
   * @param stmt Statement to be closed
   */
  private void closeStatementAndConnection(
      Connection connection, Statement stmt
    )
  {
    try
    {
      closeStatement(stmt);
    }
    finally
    {
      closeConnection(connection);
    }
  }

  /**
   * Closes an open result set. Call this routine in the finally block of a
   * statement to guarantee the close of the open result set.
   * @param rslt database ResultSet
   */
  private void closeResultSet(
    ResultSet rslt
    )
  {
    try
    {
      if ( null != rslt )
      {
        rslt.close();
      }
    }
    catch ( SQLException sqlex )
    {
      throw SavePointUtil.createAndLogSavePointException(null, sqlex);
    }
  }

  private SavePointImpl deserializeSavePoint(
    InputStream iStream
    )
  {
    ObjectInputStreamResolveClass ois = null;
    
    if (iStream == null)
    {
      return null;
    }

    try
    {
      ois = new ObjectInputStreamResolveClass(iStream);
      return (SavePointImpl) ois.readObject();
    }
    catch ( IOException ioex )
    {
      throw SavePointUtil.createAndLogSavePointException(
          ExceptionKey.SAVEPOINT_DESERIALIZE_FAILED, ioex );
    }
    catch (ClassNotFoundException cnfex)
    {
      throw SavePointUtil.createAndLogSavePointException(
        ExceptionKey.SAVEPOINT_DESERIALIZE_FAILED, cnfex );
    }
    finally
    {
      // Close off stream if anything was ever opened.
      if ( null != ois )
      {
        try
        {
          ois.close();
        }
        catch ( IOException ex )
        {
          throw SavePointUtil.createAndLogSavePointException(
            ExceptionKey.SAVEPOINT_DESERIALIZE_FAILED, ex );
        }
      }
    }
  }

  /**
   * Returns a stream (byte[]) object for the serialized SavePoint data
   * structure.
   */
  private byte[] serializeSavePoint(
    SavePoint savePoint
    )
  {
    if (savePoint == null)
    {
      // insertSavePoint returns before this call on a null save point, so this branch is not
      // reached from there.
      return new byte[0];
    }

    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream( bos );

      oos.writeObject( savePoint );
      // Flushing pushes block data still buffered in the object stream into bos before the bytes
      // are copied.
      oos.flush();

      return bos.toByteArray();
    }
    catch ( IOException ioex )
    {
      throw SavePointUtil.createAndLogSavePointException(
        ExceptionKey.SAVEPOINT_SERIALIZE_FAILED, ioex );
    }
  }

  /**
   * Returns true if the database object exists and not otherwise.
   */
  private boolean persistentObjectsExists(
    Connection conn
    )
  {
    // Issue a query against the table which should not return any data.
    
    StringBuilder sql = new StringBuilder( "SELECT 0 FROM " );
    sql.append( TABLE_NAME );
    sql.append( " WHERE 0=1" );

    try
    {
      // The helper commits, so this check, and table creation, also commits any pending work on a
      // connection the caller passed in.
      createAndExecuteStatement(conn, sql.toString());
      return true;
    }
    catch (SavePointException sex)
    {
      // Any statement failure is read as "table absent", not only a missing table; createTable
      // then attempts the CREATE.
      return false;
    }
  }

  /**
   * SQL to create the table needed for saving save points
   */
  protected String sqlCreateTable()
  {
    StringBuilder sql = new StringBuilder( "CREATE TABLE \"" );
    sql.append( TABLE_NAME );
    // A UUID string is 36 characters, which fits in 64.
    sql.append( "\" (SAVE_POINT_ID VARCHAR2(64 CHAR) NOT NULL," );
    sql.append( "CREATED DATE DEFAULT SYSDATE NOT NULL," );
    sql.append( "OWNER_ID VARCHAR2(64 CHAR)," );
    sql.append( "VERSION VARCHAR2(20 CHAR)," );
    sql.append( "DESCRIPTION VARCHAR2(250 CHAR)," );
    sql.append( "EXPIRE_DT DATE," );
    sql.append( "SAVE_POINT BLOB, " );
    sql.append( "PRIMARY KEY (SAVE_POINT_ID))");
    // ENABLE STORAGE IN ROW keeps small serialized save points inline with the row.
    sql.append( "STORAGE (MAXEXTENTS UNLIMITED)");
    sql.append("LOB (SAVE_POINT) STORE AS (ENABLE STORAGE IN ROW CHUNK 4096 CACHE)");

    return sql.toString();
  }

  /**
   * SQL to create an index on the save point table - used for user matching
   */
  protected String sqlCreateIndex()
  {
    StringBuilder sql = new StringBuilder( "CREATE INDEX \"" );
    sql.append( TABLE_NAME );
    // The index name is the table name plus the suffix, giving ORADFCSAVPT_F1.
    sql.append( INDEX_NAME );
    sql.append( "\" ON " );
    sql.append( TABLE_NAME );
    sql.append( " ( OWNER_ID ASC )" );

    return sql.toString();
  }

  /**
   * SQL code to look for when creating the table to determine if it already
   * exists.
   */
  protected int sqlTableExistsErrorCode()
  {
    return SQL_ERROR_TABLE_ALREADY_EXISTS;
  }
  
  /**
   * Verifies the given id string represents a valid save point id generated
   * from java.util.UUID.  
   * @param id - save point id to validate
   * @return true - id is a valid savepoint id or <br/>
   *         false - id is null, empty, or not a valid savepoint id
   */
  private boolean validateSavePointId(
    String id
    )
  {
    if (null == id || 0 == id.length())
    {
      LOG.fine("ADFc: Null save point id specified." );
      return false;
    }
    try
    {
      // Only the UUID format is checked; whether a row exists is decided by the query.
      UUID.fromString(id);
      return true;
    }
    catch (IllegalArgumentException ex)
    {
      LOG.fine(ex);
      return false;
    }
  }
  
  private boolean createAndExecuteStatement(
    Connection connection, String sql
    )
  {
    Statement stmt = null;
    try
    {
      stmt = connection.createStatement();
      stmt.execute(sql);
      commit(connection);
      return true;
    }
    catch (SQLException ex)
    {
      throw SavePointUtil.createAndLogSavePointException(
        ExceptionKey.SAVEPOINT_STATEMT_FAILED, ex, sql);
    }
    finally
    {
     closeStatement(stmt);
    }
  }
  
  private void updateSavepointBlob (
    byte[] savepoint, int colIdx, OracleCallableStatement stmt)
    throws IOException, SQLException
  {
    OutputStream oStream = null;
    try
    {
      java.sql.Blob savepointBlob = stmt.getBlob(colIdx);
      // LOB positions start at 1, so this writes from the beginning of the empty blob.
      oStream = savepointBlob.setBinaryStream(1L);
      oStream.write(savepoint);
    }
    finally
    {
      // The stream is closed before the caller commits, so all written bytes are part of the
      // committed row.
      if (oStream != null)
        oStream.close();
    }
  }
}
