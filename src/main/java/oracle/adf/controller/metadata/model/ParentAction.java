package oracle.adf.controller.metadata.model;

/**
 * A <code>parent-action</code> activity.
 */
public interface ParentAction
  extends Activity
{
}
