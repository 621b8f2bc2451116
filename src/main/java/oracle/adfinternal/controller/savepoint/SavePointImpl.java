package oracle.adfinternal.controller.savepoint;

import oracle.adf.controller.savepoint.SavePoint;
import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adfinternal.controller.state.RootViewPortSaveState;

/**
 * A save point as the controller stores it: the serialized state of a
 * window's root view port (with its page flow scopes and view scopes), the
 * attributes it was created with and the user it belongs to.
 */
public class SavePointImpl implements SavePoint
{
  /**
   * Creates a save point.
   * @param attributes the attributes given by the application, or null
   * @param owner the user the save point belongs to, or null
   * @param saveState the serialized state of the root view port
   */
  public SavePointImpl(SavePointAttributes attributes, String owner,
                       RootViewPortSaveState.SerializedForm saveState)
  {
    mAttributes = attributes;
    mOwner = owner;
    mSaveState = saveState;
  }

  /**
   * @return the attributes the save point was created with, or empty ones if
   *         it was created with none
   */
  @Override
  public SavePointAttributes getAttributes()
  {
    return (mAttributes == null) ? new SavePointAttributes() : mAttributes;
  }

  /**
   * @return the user the save point belongs to, or null
   */
  public String getOwner()
  {
    return mOwner;
  }

  /**
   * @return the serialized state of the root view port
   */
  public RootViewPortSaveState.SerializedForm getSaveState()
  {
    return mSaveState;
  }

  private final SavePointAttributes mAttributes;
  private final String mOwner;
  private final RootViewPortSaveState.SerializedForm mSaveState;

  private static final long serialVersionUID = 1L;
}
