package oracle.adf.controller.metadata.model;

/**
 * A <code>save-point-restore</code> activity.
 */
public interface SavePointRestore
  extends Activity
{
  /**
   * @return the id of the save point to restore (an EL expression or literal)
   */
  String getSavePointId();
}
