package example;

import oracle.adf.controller.ControllerContext;
import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adf.controller.savepoint.SavePointManager;

/**
 * Request-scoped bean of the example application's save points: creates one
 * with a description, lists them with their descriptions and deletes one.
 */
public class SavePoints
{
  public void setDescription(String description)
  {
    mDescription = description;
  }

  /**
   * Creates a save point of the current state; the page stays.
   */
  public String save()
  {
    SavePointAttributes attributes = new SavePointAttributes();
    attributes.setDescription(mDescription);
    // The id is kept so the page can show the save point just created.
    mSaved = manager().createSavePoint(attributes);
    // A null outcome keeps the current view.
    return null;
  }

  public String getSaved()
  {
    return mSaved;
  }

  /**
   * @return one line "Save point ID: DESCRIPTION." per save point ("Save
   *         point ID." for one without a description)
   */
  public String getListing()
  {
    StringBuilder listing = new StringBuilder();
    for (String id : manager().listSavePointIds())
    {
      // The description is null when none was set when the save point was created.
      String description = manager().getSavePointAttributes(id).getDescription();
      // Every entry ends with ". ", e.g. "Save point X: draft. " or "Save point X. ".
      listing.append("Save point ").append(id).append((description == null) ? "" : ": " + description).append(". ");
    }
    return listing.toString();
  }

  /**
   * Deletes a save point.
   * @param id the id of the save point, or null to delete none
   */
  public void setDelete(String id)
  {
    // A null id deletes nothing.
    if (id != null)
      manager().removeSavePoint(id);
  }

  private static SavePointManager manager()
  {
    return ControllerContext.getInstance().getSavePointManager();
  }

  private String mDescription;
  private String mSaved;
}
