package oracle.adf.controller.metadata.model;

/**
 * A <code>parent-action</code> activity.
 */
public interface ParentAction
  extends Activity
{
  /**
   * @return the outcome for the parent view port, or null
   */
  String getParentOutcome();

  /**
   * @return the outcome for the root view port, or null
   */
  String getRootOutcome();

  /**
   * @return the outcome routing continues with in the current view port, or null
   */
  String getOutcome();
}
