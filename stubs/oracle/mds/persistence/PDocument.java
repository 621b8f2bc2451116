// Stand-in for Oracle MDS's PDocument: a persisted document, known by its location (URL).
package oracle.mds.persistence;

/**
 * A document as persisted in a store.
 */
public class PDocument
{
  /**
   * @param location the URL string the document was read from
   */
  public PDocument(String location)
  {
    mLocation = location;
  }

  /**
   * @return the URL string the document was read from
   */
  public String getDocumentLocation()
  {
    return mLocation;
  }

  private final String mLocation;
}
