// Stand-in for Oracle JDBC's OracleResultSet: a result set of the Oracle database stand-in.
package oracle.jdbc;

import java.sql.ResultSet;

/**
 * A result set with Oracle's extensions.
 */
public interface OracleResultSet
  extends ResultSet
{
}
