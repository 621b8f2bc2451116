package oracle.adf.controller.savepoint;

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
}
