// Stand-in for ADF Share's connections context: the JNDI context of the connections an application configures,
// here database connections of the Oracle database stand-in (oracle.jdbc.pool.OracleDataSource over embedded H2).
package oracle.adf.share.jndi;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Looks up the application's connections by name. A database connection <code>NAME</code> is configured by the
 * context parameter <code>oracle.adf.share.connections.NAME</code> of the web application, or else by the system
 * property of that name, whose value is the URL of its database (an H2 URL, see {@link OracleDataSource}); the
 * lookup gives a data source of it.
 */
public class ConnectionsContext
  extends InitialContext
{
  /**
   * @param servletContext the servlet context of the application, or null outside a web application
   * @throws NamingException never: the context has no environment to read
   */
  public ConnectionsContext(ServletContext servletContext)
    throws NamingException
  {
    super(true);
    mServletContext = servletContext;
  }

  /**
   * @param name the name of a connection
   * @return a data source of the connection's database
   * @throws NameNotFoundException if no connection of that name is configured
   */
  @Override
  public Object lookup(String name)
    throws NamingException
  {
    String property = PREFIX + name;
    String url = (mServletContext == null)? null: mServletContext.getInitParameter(property);
    if (url == null)
      url = System.getProperty(property);
    if (url == null || url.trim().length() == 0)
      throw new NameNotFoundException("No connection " + name + ": set " + property);

    OracleDataSource dataSource = new OracleDataSource();
    dataSource.setURL(url.trim());
    return dataSource;
  }

  private static final String PREFIX = "oracle.adf.share.connections.";

  private final ServletContext mServletContext;
}
