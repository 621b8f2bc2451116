// Stand-in for Oracle MDS's InvalidReferenceTypeException: a name refers to the wrong kind of thing.
package oracle.mds.naming;

/**
 * Thrown when a name is well-formed but names the wrong kind of object (for example a package
 * where a document is expected).
 */
public class InvalidReferenceTypeException extends ReferenceException
{
  /**
   * @param message what is wrong with the name
   */
  public InvalidReferenceTypeException(String message)
  {
    super(message);
  }
}
