// Stand-in for Oracle MDS's DocumentName: the validated absolute name of a metadata document.
package oracle.mds.naming;

/**
 * The name of a metadata document. It is an {@link MOName}: a document is a metadata object.
 */
public class DocumentName extends MOName
{
  private DocumentName(String absoluteName)
  {
    super(absoluteName);
  }

  /**
   * Creates a document name.
   * @param absoluteName a name such as <code>/WEB-INF/flow.xml</code>
   * @return the document name
   * @throws InvalidReferenceException if the name is empty, relative or has empty, '.' or '..'
   *         segments
   * @throws InvalidReferenceTypeException if the name ends with '/' (a package, not a document)
   */
  public static DocumentName create(String absoluteName)
    throws InvalidReferenceException, InvalidReferenceTypeException
  {
    if (absoluteName == null || !absoluteName.startsWith("/"))
    {
      throw new InvalidReferenceException("Document name must start with '/': " + absoluteName);
    }
    if (absoluteName.endsWith("/"))
    {
      throw new InvalidReferenceTypeException("Name denotes a package, not a document: " +
                                              absoluteName);
    }
    for (String segment : absoluteName.substring(1).split("/"))
    {
      if (segment.isEmpty() || segment.equals(".") || segment.equals(".."))
      {
        throw new InvalidReferenceException("Invalid document name: " + absoluteName);
      }
    }
    return new DocumentName(absoluteName);
  }
}
