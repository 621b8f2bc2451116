package oracle.adfinternal.controller.util;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import oracle.adf.controller.ControllerException;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.StateTracker;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.metrics.ControllerMetricDef;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.dfw.framework.DiagnosticsFramework;

/**
 * Logging helpers of the controller: loggers, timers, timed events and
 * incident reports.
 */
public final class LogUtils
{
  private LogUtils()
  {
  }

  /**
   * @param clazz the class that logs
   * @return the logger named after the class
   */
  public static ADFLogger createADFLogger(Class<?> clazz)
  {
    return ADFLogger.createADFLogger(clazz.getName());
  }

  /**
   * Returns a timer for an operation.
   * @param timerDef the operation
   * @param params values that tell the measured instance apart (a document
   *               name, a task flow id, ...), possibly none
   * @return a new, not yet started timer
   */
  public static Timer getTimer(ControllerTimerDef timerDef, String... params)
  {
    return new Timer(getName(timerDef.name(), params));
  }

  /**
   * Returns the state tracker of a metric: one tracker per metric and
   * parameter values, so that its value carries over from call to call.
   * @param metricDef the metric
   * @param params values that tell the measured instance apart (a task flow
   *               id, a bean name, ...), possibly none
   * @return the tracker
   */
  public static StateTracker getStateTracker(ControllerMetricDef metricDef, String... params)
  {
    return sStateTrackers.computeIfAbsent(getName(metricDef.name(), params), StateTracker::new);
  }

  /**
   * Creates a timed event.
   * @param key the kind of event
   * @param logger the logger that reports the event
   * @param timer the timer that also measures the operation, possibly null
   * @param params additional values shown with the event, possibly none
   * @return the event, not yet started
   */
  public static TimedEvent createTimedEvent(TimedEventKey key, ADFLogger logger, Timer timer,
                                            Object... params)
  {
    return new TimedEvent(key, logger, timer, params);
  }

  /**
   * Removes the current thread's stack of running timed events; called when
   * a request ends.
   */
  public static void clearTimedEventStack()
  {
    TimedEvent.clearStack();
  }

  /**
   * Reports an incident: a failure that needs a diagnostic record. The
   * exception is logged at SEVERE and reported to the diagnostics framework
   * under the problem key <code>ADFC-</code> + the simple name of its class,
   * which runs the dumps its rules (META-INF/adfc-dfw-rules.xml) name for it.
   * @param logger the logger of the reporting class, or null
   * @param ex the failure
   */
  public static void reportIncident(ADFLogger logger, ControllerException ex)
  {
    ADFLogger log = (logger != null) ? logger : LOG;
    log.severe("ADFc: Incident: " + ex.getMessage(), ex);
    try
    {
      new DiagnosticsFramework().createIncident(INCIDENT_PREFIX + ex.getClass().getSimpleName(), ex);
    }
    catch (IOException e)
    {
      log.warning("CANNOT_CREATE_INCIDENT", e);
    }
  }

  /**
   * @return whether the current thread is writing an incident dump
   */
  public static boolean isCreatingIncidentDump()
  {
    return Boolean.TRUE.equals(sCreatingIncidentDump.get());
  }

  /**
   * Marks whether the current thread is writing an incident dump, so that a
   * dump does not start another one.
   * @param creating true when a dump starts, false when it ends
   */
  public static void setCreatingIncidentDump(boolean creating)
  {
    if (creating)
      sCreatingIncidentDump.set(Boolean.TRUE);
    else
      sCreatingIncidentDump.remove();
  }

  private static String getName(String base, String[] params)
  {
    StringBuilder name = new StringBuilder(base);
    if (params != null && params.length > 0)
    {
      name.append('[');
      for (int i = 0; i < params.length; i++)
      {
        if (i > 0)
          name.append(", ");
        name.append(params[i]);
      }
      name.append(']');
    }
    return name.toString();
  }

  private static final ADFLogger LOG = createADFLogger(LogUtils.class);

  private static final String INCIDENT_PREFIX = "ADFC-";

  @CodeSharingSafe("MutableStaticField")
  private static final ConcurrentMap<String, StateTracker> sStateTrackers =
    new ConcurrentHashMap<String, StateTracker>();

  @CodeSharingSafe("MutableStaticField")
  private static final ThreadLocal<Boolean> sCreatingIncidentDump = new ThreadLocal<Boolean>();
}
