package oracle.adfinternal.controller.debug;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * The controller's hooks for an activity debugger: the control flow engine
 * marks each activity it is about to run, and signals the debugger when a
 * debugger could stop. No activity debugger is attached in this host, so
 * the hooks record the last marked activity and log at FINEST.
 * <p>
 * The application initializer creates an instance when the JVM runs in
 * debug mode.
 */
public final class ActivityBreakpointFacadeImpl
{
  /**
   * Creates the facade; done by the application initializer in debug mode.
   */
  public ActivityBreakpointFacadeImpl()
  {
    if (LOG.isFine())
      LOG.fine("ADFc: activity breakpoint facade created; no activity debugger is attached");
  }

  /**
   * Marks the activity that is about to run.
   * @param activity the activity
   */
  public static void markActivityBreakpointInternal(Activity activity)
  {
    markActivityBreakpointInternal(activity.getId());
  }

  /**
   * Marks the activity that is about to run.
   * @param activityId the id of the activity
   */
  public static void markActivityBreakpointInternal(ActivityId activityId)
  {
    sLastMarkedActivityId = activityId;
    if (LOG.isFinest())
      LOG.finest("ADFc: activity marked for the debugger: " + activityId);
  }

  /**
   * Signals the debugger that it may stop at the activity marked last.
   */
  public static void signalDebugger()
  {
    if (LOG.isFinest())
      LOG.finest("ADFc: debugger signalled at activity " + sLastMarkedActivityId);
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(ActivityBreakpointFacadeImpl.class);

  @CodeSharingSafe("MutableStaticField")
  private static volatile ActivityId sLastMarkedActivityId;
}
