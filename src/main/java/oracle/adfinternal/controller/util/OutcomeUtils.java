package oracle.adfinternal.controller.util;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ViewPortContextImpl;

/**
 * Outcomes that name their target directly instead of going through the
 * control flow rules:
 * <ul>
 * <li><code>activity:</code><i>id</i> routes to the activity of that id in
 *     the task flow running in the current view port;</li>
 * <li><code>redirect:</code><i>url</i> redirects the browser to the URL; a
 *     URL starting with <code>/</code> is relative to the web application.</li>
 * </ul>
 */
public final class OutcomeUtils
{
  private OutcomeUtils()
  {
  }

  /**
   * The activity id routing uses for a redirect outcome; the local id is not
   * a valid id of a metadata activity.
   */
  public static final ActivityId REDIRECT_REQUEST_ID = new ActivityId(null, "adfc:redirect");

  /**
   * @param outcome an outcome, possibly null
   * @return whether the outcome names an activity
   */
  public static boolean isActivityRequest(String outcome)
  {
    return outcome != null && outcome.startsWith(ACTIVITY_PREFIX) &&
           outcome.length() > ACTIVITY_PREFIX.length();
  }

  /**
   * @param outcome an activity outcome (see {@link #isActivityRequest})
   * @return the id of the named activity in the task flow running in the
   *         current view port
   */
  public static ActivityId getRequestedActivityId(String outcome)
  {
    String localId = outcome.substring(ACTIVITY_PREFIX.length()).trim();
    ViewPortContextImpl viewPort = AdfcContext.getCurrentInstance().getCurrentViewPort();
    TaskFlowId taskFlowId = StateUtils.getCurrentTaskFlowDefinitionId(viewPort);
    return new ActivityId(taskFlowId, localId);
  }

  /**
   * @param outcome an outcome, possibly null
   * @return whether the outcome asks for a redirect
   */
  public static boolean isRedirectRequest(String outcome)
  {
    return outcome != null && outcome.startsWith(REDIRECT_PREFIX);
  }

  /**
   * @param adfcContext the ADFc request context
   * @param outcome a redirect outcome (see {@link #isRedirectRequest})
   * @return the URL to redirect to, or null if the outcome names none
   */
  public static String getRequestedUrl(AdfcContext adfcContext, String outcome)
  {
    String url = outcome.substring(REDIRECT_PREFIX.length()).trim();
    if (url.length() == 0)
      return null;
    if (url.startsWith("/"))
      url = JsfInterface.getInstance().getExternalContext().getRequestContextPath() + url;
    return url;
  }

  private static final String ACTIVITY_PREFIX = "activity:";
  private static final String REDIRECT_PREFIX = "redirect:";
}
