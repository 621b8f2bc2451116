// Stand-in for Oracle MDS's MOName: the absolute name of a metadata object.
package oracle.mds.naming;

/**
 * The absolute name of a metadata object, such as <code>/WEB-INF/adfc-config.xml</code>.
 */
public class MOName
{
  /**
   * @param absoluteName the absolute name, starting with '/'
   */
  protected MOName(String absoluteName)
  {
    mAbsoluteName = absoluteName;
  }

  /**
   * @return the absolute name, starting with '/'
   */
  public String getAbsoluteName()
  {
    return mAbsoluteName;
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof MOName && mAbsoluteName.equals(((MOName)other).mAbsoluteName);
  }

  @Override
  public int hashCode()
  {
    return mAbsoluteName.hashCode();
  }

  @Override
  public String toString()
  {
    return mAbsoluteName;
  }

  private final String mAbsoluteName;
}
