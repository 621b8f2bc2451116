package oracle.adf.controller.metadata;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.resource.ExceptionKey;

/**
 * Raised when a metadata document cannot be parsed; the message names the
 * document.
 */
public class ParsingException extends ControllerException
{
  /**
   * @param cause the exception this one wraps
   */
  public ParsingException(Throwable cause)
  {
    super(cause);
  }

  /**
   * @param key the key of the message
   * @param cause the exception this one wraps, or null
   * @param params the parameters of the message
   */
  public ParsingException(ExceptionKey key, Throwable cause, Object... params)
  {
    super(key, cause, params);
  }

  private static final long serialVersionUID = 1L;
}
