package oracle.adf.controller.metadata.model;

/**
 * A <code>save-point-restore</code> activity.
 */
public interface SavePointRestore
  extends Activity
{
}
