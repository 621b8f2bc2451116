// Stand-in for Oracle MDS's MOPart: one part (base document or customization) of a metadata object.
package oracle.mds.mopart;

import oracle.mds.persistence.PDocument;

/**
 * One part of a metadata object: the base document or a customization layered on it.
 */
public class MOPart
{
  /** The kind of a part. */
  public enum MOPartType
  {
    /** The base document. */
    BASE,
    /** A customization of the base document. */
    CUSTOMIZATION
  }

  /**
   * @param type the kind of part
   * @param pdocument the persisted document of the part
   */
  public MOPart(MOPartType type, PDocument pdocument)
  {
    mType = type;
    mPDocument = pdocument;
  }

  /**
   * @return the kind of part
   */
  public MOPartType getPartType()
  {
    return mType;
  }

  /**
   * @return the persisted document of the part
   */
  public PDocument getPDocument()
  {
    return mPDocument;
  }

  private final MOPartType mType;
  private final PDocument mPDocument;
}
