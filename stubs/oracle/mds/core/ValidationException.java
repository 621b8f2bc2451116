// Stand-in for Oracle MDS's ValidationException: a metadata document is not valid (not well-formed).
package oracle.mds.core;

/**
 * Thrown when a metadata document fails validation; the stand-in checks well-formedness only.
 */
public class ValidationException extends Exception
{
  /**
   * @param message which document failed and why
   * @param cause the parser error, or null
   */
  public ValidationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
