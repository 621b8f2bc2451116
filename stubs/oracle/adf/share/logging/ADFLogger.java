// Stand-in for Oracle ADF Share's ADFLogger: a thin wrapper around java.util.logging.Logger. Messages are log keys
// (e.g. "PARSE_NULL_VALUE") or plain text; the stub has no message bundle, so a key is logged together with its
// parameters as they are.
package oracle.adf.share.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger used by the controller. It delegates to the java.util.logging
 * logger of the same name.
 */
public class ADFLogger
{
  private ADFLogger(Logger logger)
  {
    mLogger = logger;
  }

  /**
   * Creates the logger of the given name.
   * @param name the logger name, usually a class name
   * @return the logger
   */
  public static ADFLogger createADFLogger(String name)
  {
    return new ADFLogger(Logger.getLogger(name));
  }

  /**
   * @param level a logging level
   * @return whether a message of that level is logged
   */
  public boolean isLoggable(Level level)
  {
    return mLogger.isLoggable(level);
  }

  /** @return whether CONFIG messages are logged */
  public boolean isConfig()
  {
    return isLoggable(Level.CONFIG);
  }

  /** @return whether FINE messages are logged */
  public boolean isFine()
  {
    return isLoggable(Level.FINE);
  }

  /** @return whether FINER messages are logged */
  public boolean isFiner()
  {
    return isLoggable(Level.FINER);
  }

  /** @return whether FINEST messages are logged */
  public boolean isFinest()
  {
    return isLoggable(Level.FINEST);
  }

  /** @return whether WARNING messages are logged */
  public boolean isWarning()
  {
    return isLoggable(Level.WARNING);
  }

  /**
   * Logs a message with one parameter.
   * @param level the level
   * @param msg a log key or text
   * @param param the parameter
   */
  public void log(Level level, String msg, Object param)
  {
    write(level, msg, new Object[] { param }, null);
  }

  /**
   * Logs a message with its parameters.
   * @param level the level
   * @param msg a log key or text
   * @param params the parameters, possibly null
   */
  public void log(Level level, String msg, Object[] params)
  {
    write(level, msg, params, null);
  }

  /** @param msg a log key or text */
  public void severe(String msg)
  {
    write(Level.SEVERE, msg, null, null);
  }

  /**
   * @param msg a log key or text
   * @param param its parameter
   */
  public void severe(String msg, Object param)
  {
    write(Level.SEVERE, msg, new Object[] { param }, null);
  }

  /**
   * @param msg a log key or text
   * @param params its parameters
   */
  public void severe(String msg, Object[] params)
  {
    write(Level.SEVERE, msg, params, null);
  }

  /**
   * @param msg a log key or text
   * @param thrown the exception to log with it
   */
  public void severe(String msg, Throwable thrown)
  {
    write(Level.SEVERE, msg, null, thrown);
  }

  /** @param thrown the exception to log */
  public void severe(Throwable thrown)
  {
    write(Level.SEVERE, null, null, thrown);
  }

  /** @param msg a log key or text */
  public void warning(String msg)
  {
    write(Level.WARNING, msg, null, null);
  }

  /**
   * @param msg a log key or text
   * @param param its parameter
   */
  public void warning(String msg, Object param)
  {
    write(Level.WARNING, msg, new Object[] { param }, null);
  }

  /**
   * @param msg a log key or text
   * @param params its parameters
   */
  public void warning(String msg, Object[] params)
  {
    write(Level.WARNING, msg, params, null);
  }

  /**
   * @param msg a log key or text
   * @param thrown the exception to log with it
   */
  public void warning(String msg, Throwable thrown)
  {
    write(Level.WARNING, msg, null, thrown);
  }

  /** @param thrown the exception to log */
  public void warning(Throwable thrown)
  {
    write(Level.WARNING, null, null, thrown);
  }

  /** @param msg a log key or text */
  public void info(String msg)
  {
    write(Level.INFO, msg, null, null);
  }

  /**
   * @param msg a log key or text
   * @param param its parameter
   */
  public void info(String msg, Object param)
  {
    write(Level.INFO, msg, new Object[] { param }, null);
  }

  /** @param msg a log key or text */
  public void config(String msg)
  {
    write(Level.CONFIG, msg, null, null);
  }

  /** @param msg a log key or text */
  public void fine(String msg)
  {
    write(Level.FINE, msg, null, null);
  }

  /**
   * @param msg a log key or text
   * @param param its parameter
   */
  public void fine(String msg, Object param)
  {
    write(Level.FINE, msg, new Object[] { param }, null);
  }

  /**
   * @param msg a log key or text
   * @param params its parameters
   */
  public void fine(String msg, Object[] params)
  {
    write(Level.FINE, msg, params, null);
  }

  /** @param thrown the exception to log */
  public void fine(Throwable thrown)
  {
    write(Level.FINE, null, null, thrown);
  }

  /** @param msg a log key or text */
  public void finer(String msg)
  {
    write(Level.FINER, msg, null, null);
  }

  /** @param msg a log key or text */
  public void finest(String msg)
  {
    write(Level.FINEST, msg, null, null);
  }

  /** @param thrown the exception to log */
  public void finest(Throwable thrown)
  {
    write(Level.FINEST, null, null, thrown);
  }

  /**
   * Writes one record: the message followed by its parameters, and the
   * exception, if any.
   */
  private void write(Level level, String msg, Object[] params, Throwable thrown)
  {
    if (!mLogger.isLoggable(level))
      return;

    StringBuilder text = new StringBuilder();
    if (msg != null)
      text.append(msg);
    else if (thrown != null)
      text.append(thrown.toString());

    if (params != null && params.length > 0)
    {
      text.append(" [");
      for (int i = 0; i < params.length; i++)
      {
        if (i > 0)
          text.append(", ");
        text.append(params[i]);
      }
      text.append(']');
    }

    LogRecord record = new LogRecord(level, text.toString());
    record.setLoggerName(mLogger.getName());
    record.setSourceClassName(mLogger.getName());
    record.setThrown(thrown);
    mLogger.log(record);
  }

  private final Logger mLogger;
}
