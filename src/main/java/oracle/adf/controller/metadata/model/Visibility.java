package oracle.adf.controller.metadata.model;

/**
 * The <code>visibility</code> settings of a task flow definition.
 */
public interface Visibility
  extends AdfcNode
{
  /**
   * @return whether the task flow may be invoked by URL, or UNSET
   */
  VisibilityType invokeUrlAllowed();
}
