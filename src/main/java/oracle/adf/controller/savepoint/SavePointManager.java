package oracle.adf.controller.savepoint;

import java.util.List;

/**
 * Creates save points: stored copies of the controller state of the current
 * window that can be restored later.
 */
public abstract class SavePointManager
{
  /**
   * Creates a save point of the current state.
   *
   * @return the id of the new save point
   */
  public abstract String createSavePoint();

  /**
   * Creates a save point of the current state.
   *
   * @param attributes the attributes stored with the save point, or null
   * @return the id of the new save point
   */
  public abstract String createSavePoint(SavePointAttributes attributes);

  /**
   * Reads the attributes of a save point of the current user.
   *
   * @param savePointId the id of the save point
   * @return the attributes, or null if there is no such save point
   */
  public abstract SavePointAttributes getSavePointAttributes(String savePointId);

  /**
   * Lists the save points of the current user that have not expired.
   *
   * @return the ids of the save points
   */
  public abstract List<String> listSavePointIds();

  /**
   * Deletes a save point of the current user.
   *
   * @param savePointId the id of the save point
   */
  public abstract void removeSavePoint(String savePointId);

  /**
   * Deletes all save points of the current user.
   */
  public abstract void clearSavePoints();
}
