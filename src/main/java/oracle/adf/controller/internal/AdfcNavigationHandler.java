package oracle.adf.controller.internal;

import javax.faces.context.FacesContext;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;

/**
 * A custom navigation handler, registered as the service
 * <code>oracle.adf.controller.internal.AdfcNavigationHandler</code>. The
 * control flow engine asks it for the next activity before it applies the
 * control flow rules.
 */
public abstract class AdfcNavigationHandler
{
  /**
   * @param facesContext the current faces context
   * @param fromAction the action that produced the outcome, or null
   * @param outcome the outcome
   * @return the next activity, or null to let the control flow rules decide
   */
  public abstract ActivityId handleNavigation(FacesContext facesContext, String fromAction,
                                              String outcome);

  /**
   * @param facesContext the current faces context
   * @param activityId an activity this handler navigated to
   * @return the activity, or null when the handler does not define it
   */
  public abstract Activity getActivity(FacesContext facesContext, ActivityId activityId);
}
