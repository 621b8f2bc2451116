// Stand-in for Oracle MDS's InvalidReferenceException: a name or id is not well-formed.
package oracle.mds.naming;

/**
 * Thrown when a document name or an id is not well-formed.
 */
public class InvalidReferenceException extends ReferenceException
{
  /**
   * @param message what is wrong with the name
   */
  public InvalidReferenceException(String message)
  {
    super(message);
  }
}
