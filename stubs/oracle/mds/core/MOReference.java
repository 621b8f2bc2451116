// Stand-in for Oracle MDS's MOReference: a reference to a metadata object by name.
package oracle.mds.core;

import oracle.mds.naming.MOName;

/**
 * A reference to a metadata object by name; it does not say whether the object exists.
 */
public class MOReference
{
  MOReference(MOName name)
  {
    mName = name;
  }

  /**
   * @return the name of the referenced object
   */
  public MOName getMOName()
  {
    return mName;
  }

  @Override
  public String toString()
  {
    return "MOReference[" + mName + "]";
  }

  private final MOName mName;
}
