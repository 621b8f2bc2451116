package oracle.adf.controller;

import oracle.adf.controller.resource.ExceptionKey;

/**
 * Exception raised by the controller; its message comes from the
 * {@link ExceptionKey} it is created with.
 */
public class ControllerException extends RuntimeException
{
  /**
   * @param cause the exception this one wraps
   */
  public ControllerException(Throwable cause)
  {
    super(cause);
  }

  /**
   * @param key the key of the message
   */
  public ControllerException(ExceptionKey key)
  {
    this(key, null);
  }

  /**
   * @param key the key of the message; null to take the message of the cause
   * @param cause the exception this one wraps, or null
   * @param params the parameters of the message
   */
  public ControllerException(ExceptionKey key, Throwable cause, Object... params)
  {
    super((key == null) ? String.valueOf(cause) : key.getMessage(params), cause);
  }

  private static final long serialVersionUID = 1L;
}
