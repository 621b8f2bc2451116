package oracle.adf.controller.metadata.model;

import oracle.adf.controller.metadata.ActivityId;

/**
 * An activity of a task flow (view, method call, router, task flow call, ...).
 */
public interface Activity
  extends UIInfo
{
  /**
   * @return the id of the activity, qualified by its task flow
   */
  ActivityId getId();

  /**
   * @return the activity type, the element name of the activity (for example
   *         <code>view</code> or <code>method-call</code>)
   */
  String getType();

  /**
   * @return the type-specific metadata of the activity (for example the
   *         {@link View} of a view activity)
   */
  Object getMetadataObject();
}
