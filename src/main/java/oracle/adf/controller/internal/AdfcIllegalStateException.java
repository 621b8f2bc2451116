package oracle.adf.controller.internal;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.resource.ExceptionKey;

/**
 * Raised when the controller's state does not allow the requested operation.
 */
public class AdfcIllegalStateException extends ControllerException
{
  /**
   * @param key the key of the message
   */
  public AdfcIllegalStateException(ExceptionKey key)
  {
    super(key);
  }

  /**
   * @param key the key of the message
   * @param cause the exception this one wraps, or null
   * @param params the parameters of the message
   */
  public AdfcIllegalStateException(ExceptionKey key, Throwable cause, Object... params)
  {
    super(key, cause, params);
  }

  private static final long serialVersionUID = 1L;
}
