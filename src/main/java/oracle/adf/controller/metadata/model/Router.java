package oracle.adf.controller.metadata.model;

/**
 * A <code>router</code> activity.
 */
public interface Router
  extends Activity
{
}
