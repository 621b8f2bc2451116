package oracle.adf.controller.activity;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.resource.ExceptionKey;

/**
 * Raised when the logic of an activity fails while the control flow engine
 * executes it.
 */
public class ActivityLogicException extends ControllerException
{
  /**
   * @param key the key of the message
   * @param cause the exception this one wraps, or null
   * @param params the parameters of the message
   */
  public ActivityLogicException(ExceptionKey key, Throwable cause, Object... params)
  {
    super(key, cause, params);
  }

  private static final long serialVersionUID = 1L;
}
