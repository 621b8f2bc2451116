package oracle.adf.controller;

import oracle.adf.controller.resource.ExceptionKey;

/**
 * Raised when the controller is asked for an operation that is not
 * supported where it is asked for.
 */
public class AdfcUnsupportedOperationException extends ControllerException
{
  /**
   * @param key the key of the message
   * @param cause the exception this one wraps, or null
   * @param params the parameters of the message
   */
  public AdfcUnsupportedOperationException(ExceptionKey key, Throwable cause, Object... params)
  {
    super(key, cause, params);
  }

  private static final long serialVersionUID = 1L;
}
