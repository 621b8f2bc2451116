// Stand-in for Oracle ADF Share's ADFContext: the thread-bound ADF context, giving access to the application's MDS session.
package oracle.adf.share;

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

  private static final ThreadLocal<ADFContext> sCurrent = new ThreadLocal<ADFContext>();
  private static final MDSSession sMDSSession = new MDSSession();
}
