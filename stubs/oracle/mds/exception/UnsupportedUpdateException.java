// Stand-in for Oracle MDS's UnsupportedUpdateException: a metadata object cannot be made mutable.
package oracle.mds.exception;

/**
 * Thrown when a mutable copy of a metadata object cannot be handed out, for example because
 * the name resolves to several copies and none can be chosen for update.
 */
public class UnsupportedUpdateException extends Exception
{
  /**
   * @param message why the update is not supported
   */
  public UnsupportedUpdateException(String message)
  {
    super(message);
  }
}
