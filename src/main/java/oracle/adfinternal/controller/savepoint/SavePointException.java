package oracle.adfinternal.controller.savepoint;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.resource.ExceptionKey;

/**
 * This exception is thrown when a save point operation fails.
 */
public class SavePointException extends ControllerException
{
  private static final long serialVersionUID = 1L;

  /**
   * Construct a SavePointException with an ExceptionKey and optional arguments.
   * @param key ExceptionKey that explains the error
   * @param cause Cause of this ControllerException
   * @param args Any arguments needed to replace anchors in the message
   *        associated with the given exception key
   */
  public SavePointException (
    ExceptionKey key,
    Throwable    cause,
    Object...    args
    )
  {
    super ( key, cause, args );
  }
}
