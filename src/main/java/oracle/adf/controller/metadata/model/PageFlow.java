package oracle.adf.controller.metadata.model;

import java.util.Map;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.beans.ManagedBean;

/**
 * A set of activities with the control flow rules between them and the
 * managed beans they use: the unbounded task flow or a task flow definition.
 */
public interface PageFlow
  extends UIInfo
{
  /**
   * @return the control flow rules, by from-activity id
   */
  Map<ActivityId, ControlFlowRule> getControlFlowRules();

  /**
   * @return the activities, by id
   */
  Map<ActivityId, Activity> getActivities();

  /**
   * @param viewName the name of a page (view id), with or without leading '/'
   * @return the id of the view activity that shows the page, or null
   */
  ActivityId getViewActivity(String viewName);

  /**
   * @return the managed beans, by name
   */
  Map<String, ManagedBean> getManagedBeans();

  /**
   * @return the id of the exception handler activity, or null
   */
  ActivityId getExceptionHandlerId();

  /**
   * @return the security settings, or null
   */
  Security getSecurity();
}
