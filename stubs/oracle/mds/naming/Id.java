// Stand-in for Oracle MDS's Id: the id of an element inside a metadata document.
package oracle.mds.naming;

/**
 * The id of an element inside a metadata document (for example an activity or task-flow id).
 */
public final class Id
{
  private Id(String id)
  {
    mId = id;
  }

  /**
   * Creates an id.
   * @param id the id text
   * @return the id
   * @throws InvalidReferenceException if the id is null, empty or contains white space
   */
  public static Id create(String id)
    throws InvalidReferenceException
  {
    if (id == null || id.isEmpty() || !id.equals(id.replaceAll("\\s", "")))
    {
      throw new InvalidReferenceException("Invalid id: '" + id + "'");
    }
    return new Id(id);
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof Id && mId.equals(((Id)other).mId);
  }

  @Override
  public int hashCode()
  {
    return mId.hashCode();
  }

  /**
   * @return the id text
   */
  @Override
  public String toString()
  {
    return mId;
  }

  private final String mId;
}
