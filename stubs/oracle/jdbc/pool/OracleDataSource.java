// Stand-in for Oracle JDBC's OracleDataSource and the Oracle database: connections to an embedded H2 database in
// Oracle mode whose statements take Oracle SQL (see oracle.jdbc.driver.OracleSql) and are oracle.jdbc statements.
package oracle.jdbc.pool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.driver.OracleSql;

import org.h2.jdbcx.JdbcDataSource;

/**
 * A data source of the Oracle database stand-in. Its URL is that of an H2 database (e.g.
 * <code>jdbc:h2:mem:name;DB_CLOSE_DELAY=-1</code> or <code>jdbc:h2:./file</code>), opened in Oracle mode.
 * Statements are prepared from Oracle SQL; an INSERT with a RETURNING clause hands out the LOB locator of the new
 * row as its OUT bind: what is written through it is stored in the row.
 */
public class OracleDataSource
  implements DataSource
{
  /**
   * @param url the URL of the H2 database
   */
  public void setURL(String url)
  {
    // A URL without a MODE setting gets ;MODE=Oracle appended, so the connection is to H2 in
    // Oracle mode, whereas Oracle's data source takes a jdbc:oracle URL of an Oracle database.
    mH2.setURL(url.contains(";MODE=") ? url : url + ";MODE=Oracle");
  }

  @Override
  public Connection getConnection()
    throws SQLException
  {
    return connection(mH2.getConnection());
  }

  @Override
  public Connection getConnection(String user, String password)
    throws SQLException
  {
    return connection(mH2.getConnection(user, password));
  }

  @Override
  public PrintWriter getLogWriter()
  {
    return mH2.getLogWriter();
  }

  @Override
  public void setLogWriter(PrintWriter out)
  {
    mH2.setLogWriter(out);
  }

  @Override
  public void setLoginTimeout(int seconds)
  {
    mH2.setLoginTimeout(seconds);
  }

  @Override
  public int getLoginTimeout()
  {
    return mH2.getLoginTimeout();
  }

  @Override
  public Logger getParentLogger()
    throws SQLFeatureNotSupportedException
  {
    return mH2.getParentLogger();
  }

  @Override
  public <T> T unwrap(Class<T> iface)
    throws SQLException
  {
    return iface.isInstance(this) ? iface.cast(this) : mH2.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface)
    throws SQLException
  {
    return iface.isInstance(this) || mH2.isWrapperFor(iface);
  }

  private static Connection connection(final Connection h2)
  {
    return proxy(Connection.class, h2, new Handler(h2)
    {
      @Override
      Object call(Object proxy, Method method, Object[] args)
        throws Exception
      {
        String name = method.getName();
        if (name.equals("prepareStatement") || name.equals("prepareCall"))
        {
          OracleSql sql = new OracleSql((String)args[0]);
          boolean call = name.equals("prepareCall");
          Class<? extends OraclePreparedStatement> type =
            call ? OracleCallableStatement.class : OraclePreparedStatement.class;
          return proxy(type, null, new StatementHandler(h2, sql, call));
        }
        if (name.equals("createStatement"))
          return proxy(Statement.class, method.invoke(h2, args), new Handler(null)
          {
            @Override
            Object call(Object proxy, Method method, Object[] args)
              throws Exception
            {
              // the SQL given to execute, executeQuery, executeUpdate or addBatch
              if (args != null && args.length > 0 && args[0] instanceof String)
                args[0] = new OracleSql((String)args[0]).getSql();
              return method.invoke(mDelegate, args);
            }
          });
        return method.invoke(h2, args);
      }
    });
  }

  private static <T> T proxy(Class<T> type, Object delegate, Handler handler)
  {
    if (handler.mDelegate == null)
      handler.mDelegate = delegate;
    return type.cast(Proxy.newProxyInstance(OracleDataSource.class.getClassLoader(), new Class<?>[] { type },
                                            handler));
  }

  /**
   * Passes calls on to a JDBC object of H2, answering unwrap and isWrapperFor for the proxy too.
   */
  private abstract static class Handler
    implements InvocationHandler
  {
    Handler(Object delegate)
    {
      mDelegate = delegate;
    }

    abstract Object call(Object proxy, Method method, Object[] args)
      throws Exception;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
      throws Throwable
    {
      String name = method.getName();
      if ((name.equals("unwrap") || name.equals("isWrapperFor")) && ((Class<?>)args[0]).isInstance(proxy))
        return name.equals("unwrap") ? proxy : Boolean.TRUE;
      try
      {
        return call(proxy, method, args);
      }
      catch (InvocationTargetException e)
      {
        throw e.getCause();
      }
    }

    Object mDelegate;
  }

  /**
   * A prepared (or callable) statement of Oracle SQL: binds are set at the positions H2's SQL has them, result
   * sets are Oracle result sets, and an INSERT with a RETURNING clause runs as a query of the new row's key.
   */
  private static class StatementHandler
    extends Handler
  {
    StatementHandler(Connection h2, OracleSql sql, boolean call)
      throws SQLException
    {
      super(null);
      mConnection = h2;
      mSql = sql;
      if (sql.getReturningBind() > 0)
      {
        try (ResultSet keys = h2.getMetaData().getPrimaryKeys(null, null, sql.getTable()))
        {
          while (keys.next())
            mKeyColumns.add(keys.getString("COLUMN_NAME"));
        }
        mDelegate = h2.prepareStatement("SELECT " + String.join(", ", quote(mKeyColumns)) +
                                        " FROM FINAL TABLE (" + sql.getSql() + ")");
      }
      else
        mDelegate = call ? h2.prepareCall(sql.getSql()) : h2.prepareStatement(sql.getSql());
    }

    @Override
    Object call(Object proxy, Method method, Object[] args)
      throws Exception
    {
      String name = method.getName();
      Class<?> declaring = method.getDeclaringClass();
      boolean indexed = args != null && args.length > 0 && method.getParameterTypes()[0] == int.class;
      // defineColumnType is accepted and ignored here, so columns come back in H2's own types,
      // while Oracle's driver uses it to choose the type a column is fetched as.
      if (name.equals("defineColumnType"))
        return null;
      if (indexed && name.equals("registerOutParameter") && (Integer)args[0] == mSql.getReturningBind())
        return null;
      if (indexed && name.equals("getBlob") && (Integer)args[0] == mSql.getReturningBind())
        return locator();
      if (indexed && (declaring == PreparedStatement.class || declaring == CallableStatement.class))
      {
        List<Integer> positions = mSql.getPositions((Integer)args[0]);
        if (positions.isEmpty())
          throw new SQLException("No bind :" + args[0] + " in " + mSql.getSql());
        Object result = null;
        for (Integer position : positions)
        {
          args[0] = position;
          result = method.invoke(mDelegate, args);
        }
        return result;
      }
      if (name.equals("execute") && args == null && mSql.getReturningBind() > 0)
      {
        try (ResultSet key = ((PreparedStatement)mDelegate).executeQuery())
        {
          key.next();
          mKey = new Object[mKeyColumns.size()];
          for (int i = 0; i < mKey.length; i++)
            mKey[i] = key.getObject(i + 1);
        }
        return Boolean.FALSE;
      }
      Object result = method.invoke(mDelegate, args);
      if (result instanceof ResultSet)
        return proxy(OracleResultSet.class, result, new Handler(null)
        {
          @Override
          Object call(Object proxy, Method method, Object[] args)
            throws Exception
          {
            return method.invoke(mDelegate, args);
          }
        });
      return result;
    }

    // The LOB locator of the new row's column: written through setBinaryStream(1), read from the row.
    private Blob locator()
      throws SQLException
    {
      if (mKey == null)
        throw new SQLException("The INSERT has not run: no LOB locator");
      final String table = "\"" + mSql.getTable() + "\"";
      final String column = "\"" + mSql.getReturningColumn() + "\"";
      final String key = String.join(" = ? AND ", quote(mKeyColumns)) + " = ?";
      return proxy(Blob.class, null, new Handler(null)
      {
        @Override
        Object call(Object proxy, Method method, Object[] args)
          throws Exception
        {
          // Only setBinaryStream from position 1 writes, unlike Oracle's BLOB, which also accepts
          // later positions; every other Blob method runs on a fresh read of the row's value.
          if (method.getName().equals("setBinaryStream"))
          {
            if ((Long)args[0] != 1L)
              throw new SQLFeatureNotSupportedException("The LOB locator is written from position 1");
            return new ByteArrayOutputStream()
            {
              @Override
              public void close()
                throws IOException
              {
                try
                {
                  // The bytes reach the row only when the stream is closed, and the UPDATE
                  // replaces the column's whole value with them.
                  run("UPDATE " + table + " SET " + column + " = ? WHERE " + key, toByteArray());
                }
                catch (SQLException e)
                {
                  throw new IOException(e);
                }
              }
            };
          }
          try (PreparedStatement select = mConnection.prepareStatement("SELECT " + column + " FROM " + table + " WHERE " + key))
          {
            for (int i = 0; i < mKey.length; i++)
              select.setObject(i + 1, mKey[i]);
            try (ResultSet row = select.executeQuery())
            {
              row.next();
              return method.invoke(row.getBlob(1), args);
            }
          }
        }
      });
    }

    private void run(String update, byte[] content)
      throws SQLException
    {
      try (PreparedStatement statement = mConnection.prepareStatement(update))
      {
        statement.setBytes(1, content);
        for (int i = 0; i < mKey.length; i++)
          statement.setObject(i + 2, mKey[i]);
        statement.executeUpdate();
      }
    }

    private static List<String> quote(List<String> names)
    {
      List<String> quoted = new ArrayList<String>();
      for (String name : names)
        quoted.add("\"" + name + "\"");
      return quoted;
    }

    private final Connection mConnection;
    private final OracleSql mSql;
    private final List<String> mKeyColumns = new ArrayList<String>();
    private Object[] mKey;
  }

  private final JdbcDataSource mH2 = new JdbcDataSource();
}
