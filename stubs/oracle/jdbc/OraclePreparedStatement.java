// Stand-in for Oracle JDBC's OraclePreparedStatement: a prepared statement of the Oracle database stand-in.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A prepared statement with Oracle's extensions.
 */
public interface OraclePreparedStatement
  extends PreparedStatement
{
  /**
   * Tells the type a column of the result will be read as; the stand-in's database needs no such hint.
   * @param column the column index, 1-based
   * @param type the type, from {@link java.sql.Types}
   * @throws SQLException if the statement is closed
   */
  void defineColumnType(int column, int type)
    throws SQLException;
}
