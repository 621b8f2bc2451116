package oracle.adf.controller;

import oracle.adf.controller.resource.ExceptionKey;

/**
 * Raised when the controller is passed an argument it cannot accept.
 */
public class AdfcIllegalArgumentException extends ControllerException
{
  /**
   * @param key the key of the message
   */
  public AdfcIllegalArgumentException(ExceptionKey key)
  {
    super(key);
  }

  private static final long serialVersionUID = 1L;
}
