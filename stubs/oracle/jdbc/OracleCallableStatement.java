// Stand-in for Oracle JDBC's OracleCallableStatement: a callable statement (a PL/SQL block) of the Oracle database stand-in.
package oracle.jdbc;

import java.sql.CallableStatement;

/**
 * A callable statement with Oracle's extensions.
 */
public interface OracleCallableStatement
  extends OraclePreparedStatement, CallableStatement
{
}
