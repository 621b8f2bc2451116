// Stand-in for Oracle ADF Share's performance Timer (a DMS sensor): measures the time between start() and stop()
// and logs each completed measurement at FINEST instead of reporting it to a metrics service.
package oracle.adf.share.perf;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Measures the elapsed time of an operation.
 */
public class Timer
{
  /**
   * @param name the name of the measured operation
   */
  public Timer(String name)
  {
    mName = name;
  }

  /**
   * Starts a measurement.
   */
  public void start()
  {
    mStart = System.nanoTime();
    mRunning = true;
  }

  /**
   * Ends the running measurement and logs its time.
   */
  public void stop()
  {
    if (!mRunning)
      return;

    long elapsed = System.nanoTime() - mStart;
    mRunning = false;

    if (sLOG.isLoggable(Level.FINEST))
      sLOG.finest(mName + ": " + (elapsed / 1000) + " us");
  }

  /**
   * Discards a measurement that was started but not stopped.
   */
  public void cleanup()
  {
    mRunning = false;
  }

  private final String mName;
  private long mStart;
  private boolean mRunning;

  private static final Logger sLOG = Logger.getLogger(Timer.class.getName());
}
