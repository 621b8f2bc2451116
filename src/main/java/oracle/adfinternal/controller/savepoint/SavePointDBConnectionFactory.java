package oracle.adfinternal.controller.savepoint;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.ADFContext;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Save point Connection Factory Class
 */
public final class SavePointDBConnectionFactory
{
  private static final ADFLogger LOG = 
    LogUtils.createADFLogger(SavePointDBConnectionFactory.class);
  
  /**
   * Only one Connection Factory may exist in a VM
   */
  @CodeSharingSafe("MutableStaticField")
  private static final SavePointDBConnectionFactory INSTANCE = 
          new SavePointDBConnectionFactory();

  private static final String JDBC_PREFIX = "jdbc/";
  private static final String DS_SUFFIX   = "DS";

  /**
   * Returns the singleton instance of the SavePointConnection factory.<br/>
   */
  public static SavePointDBConnectionFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * Private constructor to enforce a singleton pattern for this class.
   */
  private SavePointDBConnectionFactory()
  {
    super();
  }

  public Connection getConnection()
  {
    // Verify the configured savepoint exists in jndi settings.
    String jndiName = SavePointUtil.getDataSourceName();

    if ((null == jndiName ) || (0 == jndiName.length()))
      throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVEPOINT_JNDI_NOT_SPECIFIED);
    
    return getConnection(jndiName);
  }
 
  public Connection getConnection(String jndiName)
  {
    // Strip the "jdbc/" prefix and the "DS" suffix from the name.
    String connectionName = jndiName;
    
    // indexOf also removes anything ahead of the prefix: "java:comp/env/jdbc/FooDS" becomes
    // "FooDS", then "Foo" below.
    if (connectionName.contains(JDBC_PREFIX))
      connectionName = connectionName.substring(connectionName.indexOf(JDBC_PREFIX) + JDBC_PREFIX.length());

    if (connectionName.endsWith(DS_SUFFIX))
      connectionName = connectionName.substring(0, connectionName.length() - DS_SUFFIX.length());

    Connection conn = null;
    DataSource ds = null;

    try
    {
      Context ctx = ADFContext.findCurrent().getConnectionsContext();
      // The lookup goes through the ADF connections context. A binding that is not a DataSource
      // leaves ds null and fails with the same key as a missing name.
      Object bound = ctx.lookup(connectionName);
      if (bound instanceof DataSource)
      {
        ds = (DataSource) bound;
      }
    }
    catch (NamingException nex)
    {
      throw SavePointUtil.createAndLogSavePointException(
          ExceptionKey.SAVEPOINT_NO_JNDI, nex, connectionName);
    }

    // Exception here if ds is null - or no connection was available.
    if (null == ds)
    {
      throw SavePointUtil.createAndLogSavePointException(
        ExceptionKey.SAVEPOINT_NO_JNDI, null, connectionName);
    }

    try
    {
      if (LOG.isFine())
        LOG.fine( "ADFc: Trying save point connection for data source '" +
                  ds.getClass().toString() + "'." );
      conn = ds.getConnection();
      
      if (conn == null)
      {
        // This exception is not a SQLException, so it bypasses the catch below.
        throw SavePointUtil.createAndLogSavePointException(
          ExceptionKey.SAVEPOINT_DB_LOGIN_FAILED);
      }
      
      // Obtain the underlying native connection.
      Connection nativeConn = 
        ADFContext.findCurrent().getNativeDBConnection(conn, null);
      
      // Disable Auto Commit for savepoint connections.
      nativeConn.setAutoCommit(false);
    }
    catch (SQLException sqlex)
    {
      // Give back the connection taken from the data source.
      if (conn != null)
      {
        try
        {
          conn.close();
        }
        catch (SQLException closeEx)
        {
          // A close failure is kept as suppressed so the original SQL error is the one reported.
          sqlex.addSuppressed(closeEx);
        }
      }
      throw SavePointUtil.createAndLogSavePointException(
        ExceptionKey.SAVEPOINT_DB_LOGIN_FAILED, sqlex);
    }

    // The caller owns the returned data source connection, not the native one, and must close it.
    return conn;
  }
}
