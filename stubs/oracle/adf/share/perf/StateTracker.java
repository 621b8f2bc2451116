// Stand-in for Oracle ADF Share's performance StateTracker (a DMS state sensor): keeps the current value of a
// metric (a count or a state) and logs each change at FINEST instead of reporting it to a metrics service.
package oracle.adf.share.perf;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks the current value of a metric.
 */
public class StateTracker
{
  /**
   * @param name the name of the metric
   */
  public StateTracker(String name)
  {
    mName = name;
  }

  /**
   * Adds to the value, which counts from 0 when it is not a number.
   * @param delta the amount to add, possibly negative
   */
  public synchronized void increment(int delta)
  {
    long current = (mValue instanceof Number) ? ((Number)mValue).longValue() : 0L;
    mValue = Long.valueOf(current + delta);
    log();
  }

  /**
   * Sets the value.
   * @param value the new value
   */
  public synchronized void update(Object value)
  {
    mValue = value;
    log();
  }

  private void log()
  {
    if (sLOG.isLoggable(Level.FINEST))
      sLOG.finest(mName + " = " + mValue);
  }

  private final String mName;
  private Object mValue;

  private static final Logger sLOG = Logger.getLogger(StateTracker.class.getName());
}
