package oracle.adfinternal.controller.savepoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.savepoint.SavePoint;
import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adf.share.ADFContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.security.SecurityContext;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

/**
 * {@code SavePointDBPersistManager} is responsible for interacting with
 * the underlying datastore that will persist the individual savepoint entries.
 * Connections to the datastore are obtained from
 * {@link SavePointDBConnectionFactory}.
 */
public class SavePointDBPersistManager
{
    // Error codes
    private static final int SQL_ERROR_TABLE_ALREADY_EXISTS = 955;
    private static final int SQL_ERROR_TABLE_DOES_NOT_EXIST = 942;
    private static final ADFLogger LOG = LogUtils.createADFLogger(SavePointDBPersistManager.class);
    // Datastore entiies
    public static final String TABLE_NAME  = "ORADFCSAVPT";
    /**
     * This is not a full index name; sqlCreateIndex prefixes it with TABLE_NAME.
     */
    private static final String INDEX_NAME = "_F1";
    /**
     * The datastore table and column for storing savepoint entries may already
     * exists or was successfully created
     */
    private boolean mTableCreated;
    
    
    /**
     * {@code SavePointDBPersistManager} public constructor.
     */
    public SavePointDBPersistManager()
    {
    }

    /**
     * Commit any changes that have been made in the backing datastore
     * @param connection JDBC connection
     */
    public synchronized void commit(Connection connection)
    { 
        // A null connection is ignored, so callers need no null check of their own.
        if (connection != null)
        {
            try
            {
                connection.commit();
            }
            catch (SQLException sqlex)
            {
                throw SavePointUtil.createAndLogSavePointException(
                              ExceptionKey.SAVEPOINT_COMMIT_FAILED, sqlex);
            }
        }
    }


    /**
     * Drop the savepoint table if it exists.
     * @param connection connect to table
     */
    protected synchronized void dropTable(Connection connection)
    {
        // check if the table exists
        if (persistentObjectsExists(connection)) 
        {
            StringBuilder sql = new StringBuilder("DROP TABLE ");
            sql.append(TABLE_NAME);
            createAndExecuteStatement(connection, sql.toString());
            // Reset the flag so the next createTable runs its checks and creates the table again.
            mTableCreated = false;
        }
    }

    /**
     * Create the table to store savepoint data.
     * @param connection database connection
     */
    protected synchronized void createTable(Connection connection)
    {
        // already checked for table existence/creation by this instance
        if (mTableCreated)
            return;

        // check if the table was already created by another server instance sharing the datastore
        if (persistentObjectsExists(connection)) 
        {
            // Set the flag without creating the index, because the instance that created the table
            // owns that step.
            mTableCreated = true;
            return;
        }

        // create the table
        String sql = sqlCreateTable();
        // Execute the statement
        try
        {
            // A failure here may only mean that another instance sharing the datastore created the
            // table after the existence check above.
            createAndExecuteStatement(connection, sql);
        }
        catch (SavePointException sex)
        {
            // another server instance sharing the datastore created it meanwhile
            if (!(sex.getCause() instanceof SQLException) ||
                ((SQLException)sex.getCause()).getErrorCode() != sqlTableExistsErrorCode())
                throw sex;
            // A table-exists error here means another instance created the table at the same time.
            // This instance then skips creating the index and leaves that to the creator.
            mTableCreated = true;
            return;
        }

        // create index to optimize searches
        sql = sqlCreateIndex();
        // Execute the statement
        createAndExecuteStatement(connection, sql);

        // The flag is set only after the index exists. If the index statement throws, the flag
        // stays false, and the next call finds the table and marks it created without running the
        // index statement again.
        mTableCreated = true;
    }

    /**
     * Obtain a connection to the datastore table where the savepoint information is saved
     *
     * @return Connection to the savepoint table in the datastore
     */
    public Connection getConnection()
    {
        return SavePointDBConnectionFactory.getInstance().getConnection();
    }


    /**
     * Persist the supplied savepoint into the backing store.  When saving the savepoint,
     * the security context userid is stored as the owner of the savepoint.</br>
     * This API is {@code synchronized}, which only guards against concurrent access
     * within a single VM.
     * 
     * @param id string uniquely identifying the savepoint
     * @param expiration time (in seconds) that the savepoint should last.
     * @param savePoint the savepoint to be persisted.
     */
    public synchronized void insertSavePoint(String id, long expiration, SavePoint savePoint)
    {
        // if the savepoint is empty or the id is not defined or invalid
        if (savePoint == null || !validateSavePointId(id))
            return;
        Connection connection = null;
        OracleCallableStatement stmt = null;
        try
        {
            // The connection is obtained inside the try so that the finally block releases it even
            // when table creation fails.
            connection = getConnection();
            // make sure the table has been created for this server instance/VM  
            // (also checks if the table already exists/created by another instance)
            createTable(connection);

            // Serialize object
            byte[] blob = serializeSavePoint(savePoint);
            LOG.fine("ADFc: Insert save point id = " + id +
                                ", expiration = " + Long.toString(expiration) +
                                ", blob length = " + blob.length);
            // Save the object.  The VERSION is not persisted.
            StringBuilder sql = 
                new StringBuilder("BEGIN INSERT INTO \"");
            sql.append(TABLE_NAME);
            // Columns are bound by position, so this list must follow the column order in
            // sqlCreateTable: id, CREATED, OWNER_ID, VERSION, DESCRIPTION, EXPIRE_DT, SAVE_POINT.
            // The expiration in seconds is divided by 86400 to get days for DATE arithmetic; for
            // example, 3600 / 86400 = 1/24, so the row expires one hour after insert.
            sql.append("\" values (:1, sysdate, :2, :3, :4, sysdate + :5 / 86400, " +
                                                    "empty_blob())");
            // The row is first inserted with an empty BLOB, and its locator comes back through :6.
            // The serialized bytes are then written through that locator, in the same transaction,
            // before the commit.
            sql.append(" returning SAVE_POINT into :6; end;");
            
            // Execute the statement
            stmt = (OracleCallableStatement)connection.prepareCall(sql.toString());
            // Since we are using normal JDBC to insert or update the runtime savepoint metadata
            // turn off escape processing (set it to false) so no '{' or '}' 
            // chars in runtime metadata blows up
            stmt.setEscapeProcessing(false);
            // Savepoint id
            stmt.setString(1, id);
            // User id
            stmt.setString(2, getOwner());
            // Version -- set to null since this is a 1st time insert.
            stmt.setString(3, null);

            // Missing attributes store a NULL description rather than failing.
            SavePointAttributes attrs = savePoint.getAttributes();
            String description = null;
            // Only the description is stored as its own column. All other attributes live inside
            // the serialized BLOB.
            if (attrs != null)
            {
                // Save point description
                description = attrs.getDescription();
            }
            // Savepoint description
            stmt.setString(4, description);
            // Expiration
            stmt.setLong(5, expiration);
            // Serialized savepoint data (BLOB)
            stmt.registerOutParameter(6, Types.BLOB);

            // Insert the row
            stmt.execute();

            // Update BLOB content
            updateSavepointBlob(blob, 6, stmt);
            
            // Commit the changes
            commit(connection);
        }
        catch (SQLException sqlex)
        {
            throw SavePointUtil.createAndLogSavePointException(
                              ExceptionKey.SAVEPOINT_INSERT_FAILED, sqlex, id);
        }
        catch (IOException ioex)
        {
            throw SavePointUtil.createAndLogSavePointException(
                              ExceptionKey.SAVEPOINT_INSERT_FAILED, ioex, id);
        }
        finally
        {
            // This always runs, on success and on failure, so the rollback in closeConnection also
            // covers an insert whose BLOB update or commit failed.
            closeStatementAndConnection(connection, stmt);
        }
    }

    
    /**
     * Delete a single save point with the specified id.  However, only delete the 
     * specified savepoints for the current user regardless of if their lifecycle has
     * expired.
     * 
     * @param id savepoint guid of the savepoint to be deleted
     */
    public synchronized void deleteSavePoint(String id)
    {
        // An invalid id is ignored silently; nothing is deleted.
        if (!validateSavePointId(id))
            return;
        
        Connection connection = null;
        OraclePreparedStatement stmt = null;
        try
        {
            connection = getConnection();
            // make sure the table has been created for this server instance/VM  
            // (also checks if the table already exists/created by another instance)
            createTable(connection);
            
            LOG.fine("ADFc: Delete save point id = " + id);
            StringBuilder sql = new StringBuilder("DELETE FROM \"");
            sql.append(TABLE_NAME);
            sql.append("\" WHERE SAVE_POINT_ID=:1");
            // OWNER_ID=:2 is never true when OWNER_ID is NULL, so the second branch lets a request
            // with no user match rows stored with no owner. That is why the owner value is bound
            // twice.
            sql.append(" AND (OWNER_ID=:2 OR (OWNER_ID IS NULL AND :3 IS NULL))");
            // These casts require connections from the Oracle JDBC driver.
            stmt = (OraclePreparedStatement) connection.prepareStatement(sql.toString());
            // Turn off SQL escape processing since the statement may contain braces '{}'.  
            // Otherwise the statement will fail with "SQL escape syntax error"
            stmt.setEscapeProcessing(false);
            stmt.setString(1, id);
            String owner = getOwner();
            stmt.setString(2, owner);
            stmt.setString(3, owner);
            stmt.execute();

            // Commit the changes
            commit(connection);
        }
        catch (SQLException sqlex)
        {
            // A missing table means there is nothing to delete, so the error is ignored rather
            // than reported.
            if (SQL_ERROR_TABLE_DOES_NOT_EXIST != sqlex.getErrorCode())
            {
                throw SavePointUtil.createAndLogSavePointException(
                              ExceptionKey.SAVEPOINT_DELETE_FAILED, sqlex);
            }
        }
        finally
        {
            closeStatementAndConnection(connection, stmt);
        }
    }

    
    /**
     * Delete all of the saved savepoints for the current user.
     */
    public synchronized void deleteAllSavePoints()
    {
        Connection connection = null;
        OraclePreparedStatement stmt = null;
        // The owner is read before the try so the failure message in the catch can include it.
        String owner = getOwner();
        try
        {
            connection = getConnection();
            // make sure the table has been created for this server instance/VM  
            // (also checks if the table already exists/created by another instance)
            createTable(connection);

            LOG.fine("ADFc: Deleting all save points for user = " + owner);
            StringBuilder sql = new StringBuilder("DELETE FROM \"");
            sql.append(TABLE_NAME);
            sql.append("\" WHERE (OWNER_ID=:1 OR (OWNER_ID IS NULL AND :2 IS NULL))");
            stmt = (OraclePreparedStatement)connection.prepareStatement(sql.toString());
            // Turn off SQL escape processing since the statement may contain braces '{}'.  
            // Otherwise the statement will fail with "SQL escape syntax error"
            stmt.setEscapeProcessing(false);
            stmt.setString(1, owner);
            stmt.setString(2, owner);
            stmt.execute();

            // Commit the changes
            commit(connection);
        }
        catch (SQLException sqlex)
        {
            // As in deleteSavePoint, a missing table means there is nothing to delete.
            if (SQL_ERROR_TABLE_DOES_NOT_EXIST != sqlex.getErrorCode())
            {
                throw SavePointUtil.createAndLogSavePointException(
                              ExceptionKey.SAVEPOINT_DELETEALL_FAILED, sqlex, owner);
            }
        }
        finally
        {
            closeStatementAndConnection(connection, stmt);
        }
    }

    
    /**
     * Query all of the savepoint ids for the current user.  Only the savepoints that
     * have not yet expired are returned.
     * 
     * @return list of savepoint ids (empty array if none found) for the current user
     */
    public List<String> querySavePointIds()
    {
        // Unlike the other public operations, this method is not synchronized. createTable, which
        // it calls, still is.
        Connection connection = null;
        OraclePreparedStatement stmt = null;
        OracleResultSet rslt = null;
        try
        {
            connection = getConnection();
            // make sure the table has been created for this server instance/VM  
            // (also checks if the table already exists/created by another instance)
            createTable(connection);

            LOG.fine("ADFc: Query save point ids for the current user.");
            StringBuilder sql = 
                new StringBuilder("select SAVE_POINT_ID from \"");
            sql.append(TABLE_NAME);
            // Expired rows stay in the table but are never returned. Only rows whose EXPIRE_DT is
            // still in the future count.
            sql.append("\" WHERE EXPIRE_DT > SYSDATE ");
            sql.append(" AND (OWNER_ID=:1 OR (OWNER_ID IS NULL AND :2 IS NULL))");
            ArrayList<String> ids = new ArrayList<String>();
            stmt = (OraclePreparedStatement)connection.prepareStatement(sql.toString());
            // Turn off SQL escape processing since the statement may contain braces '{}'.  
            // Otherwise the statement will fail with "SQL escape syntax error"
            stmt.setEscapeProcessing(false);
            String owner = getOwner();
            stmt.setString(1, owner);
            stmt.setString(2, owner);
            rslt = (OracleResultSet)stmt.executeQuery();
            while (rslt.next())
            {
                ids.add(rslt.getString(1));
            }

            return ids;
        }
        catch (SQLException sqlex)
        {
            // A missing table means no savepoints. Note that this list is immutable, while the
            // normal path returns a mutable ArrayList.
            if (SQL_ERROR_TABLE_DOES_NOT_EXIST == sqlex.getErrorCode())
                return Collections.emptyList();
            
            throw SavePointUtil.createAndLogSavePointException(
                              ExceptionKey.SAVEPOINT_QUERY_FAILED, sqlex);
        }
        finally
        {
            try
            {
                closeResultSet(rslt);
            }
            finally
            {
                closeStatementAndConnection(connection, stmt);
            }
        }
    }

    
    /**
     * Retrieve the entire savepoint content identified by the specified guid.
     * 
     * @param id GUID for the savepoint to be retrieved
     * @return savepoint content (null if the savepoint was not found)
     */
    public synchronized SavePointImpl retrieveSavePoint(String id)
    {
        // An id that is null, empty or not a UUID returns null without touching the database.
        if (!validateSavePointId(id))
            return null;
        
        Connection connection = null;
        OraclePreparedStatement stmt = null;
        OracleResultSet rslt = null;
        InputStream is = null;
        SavePointImpl savepoint = null;
        try
        {
            connection = getConnection();
            // make sure the table has been created for this server instance/VM  
            // (also checks if the table already exists/created by another instance)
            createTable(connection);

            LOG.fine("ADFc: Retrieve save point id = " + id);
            StringBuilder sql = 
                new StringBuilder("SELECT SAVE_POINT FROM \"");
            sql.append(TABLE_NAME);
            sql.append("\" WHERE SAVE_POINT_ID=:1 AND EXPIRE_DT > SYSDATE");
            sql.append(" AND (OWNER_ID=:2 OR (OWNER_ID IS NULL AND :3 IS NULL))");
            stmt = (OraclePreparedStatement)connection.prepareStatement(sql.toString());
            // Turn off SQL escape processing since the statement may contain braces '{}'.  
            // Otherwise the statement will fail with "SQL escape syntax error"
            stmt.setEscapeProcessing(false);
            // Declaring the column as a BLOB up front lets the Oracle driver return a Blob from
            // getBlob(1).
            stmt.defineColumnType(1, Types.BLOB);
            stmt.setString(1, id);
            String owner = getOwner();
            stmt.setString(2, owner);
            stmt.setString(3, owner);

            rslt = (OracleResultSet)stmt.executeQuery();
            // Since the ID is unique, at most only a single row should match.
            // Deserialize the result BLOB into a savepoint object to be returned
            if (rslt.next())
            {
                // The stream is read here and closed in the finally block, which must come before
                // the result set and connection are closed.
                Blob savepointBlob = rslt.getBlob(1);
                is = savepointBlob.getBinaryStream();
                savepoint = deserializeSavePoint(is);
            }
        }
        catch (SQLException sqlex)
        {
            // The table can be missing even after createTable, if it was dropped in between.
            if (SQL_ERROR_TABLE_DOES_NOT_EXIST == sqlex.getErrorCode())
            {
                // The savepoint table in the database does not exist in the first place
                // Therefore there's no savepoint with the specified guid to retrieve!
                return null;
            }
            
            throw SavePointUtil.createAndLogSavePointException(
                              ExceptionKey.SAVEPOINT_RETRIEVE_FAILED, sqlex, id);
        }
        finally
        {
            // Close order is stream, then result set, then statement and connection, because
            // reading the BLOB needs all three open. The nested finally blocks make the later
            // closes run even when an earlier close throws.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException ioex)
                {
                    throw SavePointUtil.createAndLogSavePointException(null, ioex);
                }
                finally
                {
                    try
                    {
                        closeResultSet(rslt);
                    }
                    finally
                    {
                        closeStatementAndConnection(connection, stmt);
                    }
                }
            }
            else
            {
                try
                {
                    closeResultSet(rslt);
                }
                finally
                {
                    closeStatementAndConnection(connection, stmt);
                }
            }
        }
        
        // Null when no row matched: the id is unknown, the savepoint has expired, or it belongs to
        // another owner.
        return savepoint;
    }

    
    /**
     * Retrieve the savepoint attributes of the savepoint identified
     * by the supplied GUID
     * 
     * @param id GUID of the savepoint to retrieve its attribute
     * @return savepoint attribute (null if the savepoint with the given GUID was not found)
     */
    public synchronized SavePointAttributes retrieveSavePointAttributes(String id)
    {
        // The whole SavePoint entry is retrieved and de-serialized
        SavePoint savepoint = retrieveSavePoint(id);
        // retrieveSavePoint locks the same monitor; Java monitors are reentrant, so this nested
        // call does not block.
        if (savepoint != null)
            return savepoint.getAttributes();

        return null;
    }
    

    /**
     * Close the supplied statement and connection.
     * 
     * @param connection connection to close
     * @param stmt statement to close
     */
    private void closeStatementAndConnection(Connection connection, 
                                                    Statement stmt)
    {
        try
        {
            if (stmt != null)
                stmt.close();
        }
        catch (SQLException sqlex)
        {
            // A failure to close the statement is thrown only after the finally block has still
            // closed the connection.
            throw SavePointUtil.createAndLogSavePointException(null, sqlex);
        }
        finally
        {
            closeConnection(connection);
        }
    }
    
    
    /**
     * Close the supplied result set
     * @param rslt result set to close
     */
    private void closeResultSet(ResultSet rslt)
    {
        try
        {
            if (rslt != null)
                rslt.close();
        }
        catch (SQLException sqlex)
        {
            throw SavePointUtil.createAndLogSavePointException(null, sqlex);
        }
    }

    
    /**
     * Determine the owner (i.e. user id) associated with the current request.  Not
     * all requests will have an associated userid.
     * 
     * @return user id (null if none associated)
     */
    private String getOwner()
    {
        // The owner is whatever the current ADF security context reports; with no context, every
        // operation works on ownerless rows.
        SecurityContext secCtx = ADFContext.findCurrent().getSecurityContext();
        if (secCtx == null)
            return null;
        
        // This may be null for an unauthenticated request, which then matches only rows with a
        // NULL OWNER_ID.
        return secCtx.getUserName();
    }

    
    /**
     * Deserializes a {@code SavePointImpl} from the supplied stream.
     * 
     * @param iStream stream to deserialize
     * @return deserialized SavePointImpl (null if the incomine stream is null)
     * @throws SavePointException if a deserialization error occurs
     */
    private SavePointImpl deserializeSavePoint(InputStream iStream)
    {
        ObjectInputStream ois = null;
        // A null stream, for example from a NULL SAVE_POINT column, yields a null savepoint.
        if (iStream == null)
            return null;
        
        try
        {
            ois = new ObjectInputStream(iStream);
            // The stored bytes must deserialize to a SavePointImpl, because the result is cast.
            return (SavePointImpl)ois.readObject();
        }
        catch (IOException ioex)
        {
            throw SavePointUtil.createAndLogSavePointException(
                    ExceptionKey.SAVEPOINT_DESERIALIZE_FAILED, ioex);
        }
        catch (ClassNotFoundException cnfex)
        {
            throw SavePointUtil.createAndLogSavePointException(
                    ExceptionKey.SAVEPOINT_DESERIALIZE_FAILED, cnfex);
        }
        finally
        {
            if (ois != null)
            {
                try
                {
                    ois.close();
                }
                catch (IOException ex)
                {
                    throw SavePointUtil.createAndLogSavePointException(
                            ExceptionKey.SAVEPOINT_DESERIALIZE_FAILED, ex);
                }
            }
        }
    }

    
    /**
     * Serialize a {@code SavePoint} to an array byts.  If the savepoint is null,
     * then a zero-size array is returned.
     * 
     * @param savePoint the savepoint to serialize
     * @return serialized savepoint (empty array if the incoming savepoint is null)
     * @throws SavePointException if any error occurs during serialization
     */
    private byte[] serializeSavePoint(SavePoint savePoint)
    {
        // A null savepoint yields a zero-length array rather than an exception.
        if (savePoint == null)
            return new byte[0];
        
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(savePoint);
            // Flush so that buffered object data reaches bos before its bytes are copied.
            oos.flush();
            return bos.toByteArray();
        }
        catch (IOException ioex)
        {
            throw SavePointUtil.createAndLogSavePointException(
                    ExceptionKey.SAVEPOINT_SERIALIZE_FAILED, ioex);
        }
    }

    
    /**
     * Determine if the table has already been persisted in the database.
     * 
     * @param connection connection to the backing store
     * @return true if the table already exist in the backing data store, false otherwise
     */
    private boolean persistentObjectsExists(Connection connection)
    {
        // Prepare the SQL statement
        StringBuilder sql = new StringBuilder("SELECT 0 FROM ");
        sql.append(TABLE_NAME);
        // Fincal wrinkle - if the table does not exist, an error will be raised.  
        // Therefore set 0 = 1 so that WHERE clause never evaluates, so no records are 
        // ever returned, but still confirm the table exists and user can access it
        sql.append(" WHERE 0=1");

        try
        {
            // If no exception was raised, the table exists
            createAndExecuteStatement(connection, sql.toString());
            // Any failure of the probe counts as "table absent", not only a missing table. A
            // connection or privilege error therefore leads createTable to try CREATE TABLE, which
            // then reports the real error.
            return true;
        }
        catch (SavePointException sex)
        {
            // Expected if the table does not yet exist
            return false;
        }
    }

    
    /**
     * Create the table used to persist savepoints in the database.  Subclasses can
     * override this method to provide database-specific (e.g. Oracle) SQL 
     * statements.  Note that the CREATE statement should reflect any desired
     * storage attributes and/or special options such as CHUNK or LOB
     * 
     * @return SQL statement to create the table or index
     */
    protected String sqlCreateTable()
    {
        StringBuilder sql = 
            new StringBuilder("CREATE TABLE \"");
        sql.append(TABLE_NAME);
        // An id accepted by validateSavePointId is a UUID string; its canonical form is 36
        // characters, within the 64-character limit.
        sql.append("\" (SAVE_POINT_ID VARCHAR2(64 CHAR) NOT NULL,");
        sql.append("CREATED DATE DEFAULT SYSDATE NOT NULL,");
        sql.append("OWNER_ID VARCHAR2(64 CHAR),");
        sql.append("VERSION VARCHAR2(20 CHAR),");
        // A description longer than 250 characters makes the insert fail.
        sql.append("DESCRIPTION VARCHAR2(250 CHAR),");
        sql.append("EXPIRE_DT DATE,");
        // Column order here defines the positional binds used by insertSavePoint.
        sql.append("SAVE_POINT BLOB, PRIMARY KEY (SAVE_POINT_ID))");
        sql.append("STORAGE (MAXEXTENTS UNLIMITED)");
        // These storage clauses are Oracle-specific; subclasses for other databases override this
        // whole method.
        sql.append("LOB (SAVE_POINT) STORE AS (ENABLE STORAGE IN ROW CHUNK 4096 CACHE)");
        
        return sql.toString();
    }


    /**
     * Create the secondary index to be used to persist savepoints in the database.  
     * Subclasses can override this method to provide database-specific SQL statements.
     * 
     * @return SQL statement to create the index
     */
    protected String sqlCreateIndex()
    {
        // Create the Index
        StringBuilder sql =
            new StringBuilder("CREATE INDEX \"");
        sql.append(TABLE_NAME);
        // The index name is the table name plus this suffix, giving ORADFCSAVPT_F1.
        sql.append(INDEX_NAME);
        sql.append("\" ON ");
        sql.append(TABLE_NAME);
        // This index serves the OWNER_ID predicate that every query and delete applies.
        sql.append(" ( OWNER_ID ASC )");
        
        return sql.toString();
    }

    
    /**
     * Return the integer value from the database when attempting to create a table
     * that already exists.
     * @returns integer value of database error if a table already exists
     */
    protected int sqlTableExistsErrorCode()
    {
        // Subclasses that override sqlCreateTable for another database override this too, so the
        // creation race is still detected.
        return SQL_ERROR_TABLE_ALREADY_EXISTS;
    }
    
    
    /**
     * Confirm that the specified savepoint id is non-null uuid.
     * @param id savepoint guid to validate
     * @return true if the savepoint id is valid, false if not.
     */
    private boolean validateSavePointId(String id)
    {
        // Empty ids are rejected before parsing, so the log states the reason plainly.
        if (id == null || id.length() == 0)
        {
            LOG.fine("ADFc: Null save point id specified.");
            return false;
        }
        try
        {
            // Only the parse matters here; the resulting UUID is discarded.
            UUID.fromString(id);
            return true;
        }
        catch (IllegalArgumentException ex)
        {
            LOG.fine(ex);
        }
        return false;
    }
    
    
    /**
     * Create and execute a SQL statement using the supplied connection
     * 
     * @param connection database connection
     * @param sql SQL statement to execute
     * @return true if the statement was executed successfully
     */
    private boolean createAndExecuteStatement(Connection connection, String sql)
    {
        Statement stmt = null;
        try
        {
            stmt = connection.createStatement();
            stmt.execute(sql);

            // Commit the changes
            commit(connection);
            // Every statement run here is committed, including the existence probe in
            // persistentObjectsExists.
            return true;
        }
        catch (SQLException sqlex)
        {
            // The SQLException is kept as the cause because createTable reads its error code
            // through getCause to detect the table-exists race.
            throw SavePointUtil.createAndLogSavePointException(
                                  ExceptionKey.SAVEPOINT_STATEMT_FAILED, sqlex, sql);    
        }
        finally
        {
            closeStatement(stmt);
        }
    }

    
    /**
     * Write the serialized savepoint data into the BLOB returned by the supplied
     * statement, using the BLOB's OutputStream.  This method should always be
     * invoked prior to closing the corresponding connection
     * 
     * @param savepoint serialized metadata to persist in the BLOB
     * @param colIdx column index of the JDBC CallableStatement to save the BLOB
     * @param stmt CallableStatement registered to store the BLOB
     */
    private void updateSavepointBlob(byte[] savepoint, int colIdx, OracleCallableStatement stmt) 
                                                                       throws IOException, SQLException
    {
        OutputStream oStream = null;
        try
        {
            // This is the locator returned by the RETURNING clause. It is valid only while this
            // statement and its transaction are open.
            Blob savepointBlob = stmt.getBlob(colIdx);
            // position is 1-based
            oStream = savepointBlob.setBinaryStream(1);
            // The target starts as empty_blob(), so writing the whole array from position 1 leaves
            // no leftover bytes after it.
            oStream.write(savepoint);
        }
        finally
        {
            // The stream is closed even when the write fails, and an IOException from close is
            // passed to the caller.
            if (oStream != null)
                oStream.close();
        }
    }


    /**
     * Roll back and close the dynamic JDBC connection
     * 
     * @param connection connection to close
     */
    protected synchronized void closeConnection(Connection connection)
    {
        if (connection == null)
            return;
        
        try
        {
            try
            {
                // Rolling back before close discards anything not committed. For example, if the
                // BLOB write fails, the row inserted with an empty BLOB is undone. After a
                // successful commit, the rollback has nothing to undo.
                connection.rollback();
            }
            catch (SQLException sqlex)
            {
                throw SavePointUtil.createAndLogSavePointException(
                              ExceptionKey.SAVEPOINT_CONN_CLOSE_FAILED, sqlex);
            }
        }
        finally
        {
            try
            {
                // Skip close when the connection is already closed, for example when the rollback
                // above closed it.
                if (!connection.isClosed())
                    connection.close();
            }
            catch (SQLException sqlex)
            {
                throw SavePointUtil.createAndLogSavePointException(
                              ExceptionKey.SAVEPOINT_CONN_CLOSE_FAILED, sqlex);
            }
        }
    }


    /**
     * Close the dynamic JDBC Statement
     * 
     * @param stmt statement to close
     */
    private void closeStatement(Statement stmt)
    {
        try
        {
            if (stmt != null)
                stmt.close(); 
        }
        catch (SQLException sqlex)
        {
            throw SavePointUtil.createAndLogSavePointException(null, sqlex);
        }
    }        
}
