// Stand-in for Oracle Diagnostics Framework's DumpWriterException: a dump could not be written.
package oracle.dfw.dump;

/**
 * Thrown when the output of a dump cannot be written.
 */
public class DumpWriterException
  extends Exception
{
  /**
   * @param message what could not be written
   * @param cause the failure
   */
  public DumpWriterException(String message, Throwable cause)
  {
    super(message, cause);
  }

  private static final long serialVersionUID = 1L;
}
