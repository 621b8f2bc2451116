package oracle.adfinternal.controller.util;

import java.util.Optional;

import oracle.adf.share.logging.ADFLogger;

/**
 * General helpers of the controller.
 */
public final class Utils
{
  private Utils()
  {
  }

  /**
   * Logs, at FINEST, that the calling method was invoked.
   * @param logger the logger of the calling class
   */
  public static void logMethodInvoke(ADFLogger logger)
  {
    if (logger == null || !logger.isFinest())
      return;

    Optional<StackWalker.StackFrame> caller =
      StackWalker.getInstance().walk(frames -> frames.filter(f -> !f.getClassName().equals(Utils.class.getName()))
                                                     .findFirst());
    if (caller.isPresent())
    {
      StackWalker.StackFrame frame = caller.get();
      logger.finest("ADFc: Invoked " + frame.getClassName() + "." + frame.getMethodName());
    }
  }
}
