// Stand-in for Oracle MDS's MetadataNotFoundException: no copy of a metadata document was found.
package oracle.mds.core;

/**
 * Thrown when no copy of the requested metadata document exists or none can be read.
 */
public class MetadataNotFoundException extends Exception
{
  /**
   * @param message which document was not found
   * @param cause the read failure, or null
   */
  public MetadataNotFoundException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
