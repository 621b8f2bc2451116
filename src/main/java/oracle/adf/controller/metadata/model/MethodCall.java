package oracle.adf.controller.metadata.model;

/**
 * A <code>method-call</code> activity.
 */
public interface MethodCall
  extends Activity
{
}
