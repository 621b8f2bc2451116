// Stand-in for Oracle ADF Share's ADFContext: the thread-bound ADF context, giving access to the application's MDS session,
// to the security context of the servlet request it was initialized for and to the application's connections.
package oracle.adf.share;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.share.jndi.ConnectionsContext;
import oracle.adf.share.security.SecurityContext;
import oracle.mds.core.MDSSession;

/**
 * The ADF context bound to the current thread.
 */
public class ADFContext
{
  /**
   * Creates a context; use {@link #getCurrent()} to get the thread's one.
   */
  protected ADFContext()
  {
    this(null, null);
  }

  private ADFContext(ServletContext servletContext, HttpServletRequest request)
  {
    mServletContext = servletContext;
    mSecurityContext = new SecurityContext(request);
  }

  /**
   * @return true if a context is bound to the current thread
   */
  public static boolean hasCurrent()
  {
    return sCurrent.get() != null;
  }

  /**
   * Binds a new context for a web request to the current thread.
   * @param servletContext the servlet context of the application; its context parameters configure connections
   * @param session the HTTP session, or null (not used by this stand-in)
   * @param request the servlet request; the security context takes the user from it when it is an
   *                HttpServletRequest
   * @param response the servlet response (not used by this stand-in)
   * @return the context bound before, or null; pass it to {@link #resetADFContext(ADFContext)} when done
   */
  public static ADFContext initADFContext(Object servletContext, Object session, Object request, Object response)
  {
    ADFContext previous = sCurrent.get();
    sCurrent.set(new ADFContext((servletContext instanceof ServletContext)? (ServletContext)servletContext: null,
                                (request instanceof HttpServletRequest)? (HttpServletRequest)request: null));
    return previous;
  }

  /**
   * Binds a context bound before back to the current thread, or unbinds the current context.
   * @param previous the context returned by {@link #initADFContext}, or null to leave the thread without context
   */
  public static void resetADFContext(ADFContext previous)
  {
    if (previous == null)
      sCurrent.remove();
    else
      sCurrent.set(previous);
  }

  /**
   * @return the context bound to the current thread, or null if there is none
   */
  public static ADFContext findCurrent()
  {
    return sCurrent.get();
  }

  /**
   * @return the context bound to the current thread, creating and binding one if needed
   */
  public static ADFContext getCurrent()
  {
    ADFContext context = sCurrent.get();
    if (context == null)
    {
      context = new ADFContext();
      sCurrent.set(context);
    }
    return context;
  }

  /**
   * @return the application's MDS session (an {@link MDSSession}), shared by all contexts
   */
  public Object getBaseMDSSessionAsObject()
  {
    return sMDSSession;
  }

  /**
   * @return the security context of the user of the request this context was initialized for
   */
  public SecurityContext getSecurityContext()
  {
    return mSecurityContext;
  }

  /**
   * @return the application's connections: a JNDI context in which each connection is looked up by its name
   * @throws NamingException if the context cannot be made
   */
  public Context getConnectionsContext()
    throws NamingException
  {
    return new ConnectionsContext(mServletContext);
  }

  /**
   * @param connection a connection of a data source, possibly a wrapper of a pool
   * @param dataSourceName the name of the data source, or null (not used by this stand-in)
   * @return the database's own connection that the given one wraps, or the given one itself
   * @throws SQLException if the connection cannot be unwrapped
   */
  public Connection getNativeDBConnection(Connection connection, String dataSourceName)
    throws SQLException
  {
    return connection.isWrapperFor(Connection.class)? connection.unwrap(Connection.class): connection;
  }

  private final ServletContext mServletContext;
  private final SecurityContext mSecurityContext;

  private static final ThreadLocal<ADFContext> sCurrent = new ThreadLocal<ADFContext>();
  private static final MDSSession sMDSSession = new MDSSession();
}
