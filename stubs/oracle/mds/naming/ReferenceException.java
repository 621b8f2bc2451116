// Stand-in for Oracle MDS's ReferenceException: a name or reference to metadata is not usable.
package oracle.mds.naming;

/**
 * Thrown when a metadata name or reference cannot be used.
 */
public class ReferenceException extends Exception
{
  /**
   * @param message what is wrong with the reference
   */
  public ReferenceException(String message)
  {
    super(message);
  }
}
