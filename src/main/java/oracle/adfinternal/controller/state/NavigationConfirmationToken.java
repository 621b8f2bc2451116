package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.Map;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.util.JsfInterface;

/**
 *  Utility container which indicates that a navigation is pending for user confirmation.  This 
 *  information is held in the session map, keyed by the current root viewPort.  It supplies the
 *  information necessary for the framework to complete the navigation operation.
 */
public class NavigationConfirmationToken
    implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String         mViewPortId           = null;
  private ActivityId     mSubmittedActivityId  = null;
  private String         mFromAction           = null;
  private String         mOutcome              = null;

  /**
   * Private, so outside code cannot create a token without a viewPort ID.
   */
  @SuppressWarnings("unused")
  private NavigationConfirmationToken()
  {
  }

  /**
   *  Constructor
   *  @param viewPortId the viewPort the navigation is attempting to complete within
   *  @param submittedActivityId the previous ("from") view ActivityId
   *  @param fromAction the action which initiated the navigation
   *  @param outcome the navigation outcome
   */
  public NavigationConfirmationToken(
    String        viewPortId,
    ActivityId    submittedActivityId,
    String        fromAction,
    String        outcome)
  {
    // The viewPort ID is required. The submitted activity, action and outcome may all be null.
    if (viewPortId == null)
      throw new IllegalArgumentException();

    mViewPortId          = viewPortId;
    mSubmittedActivityId = submittedActivityId;
    mFromAction          = fromAction;
    mOutcome             = outcome;
  }

  /**
   *  Returns the viewPort the navigation is attempting to complete within.
   *  @return viewPort ID
   */
  public String getViewPortId()
  {
    return mViewPortId;
  }

  /**
   *  Returns the previous ("from") view ActivityId.
   *  @return ActivityId
   */
  public ActivityId getSubmittedActivityId()
  {
    return mSubmittedActivityId;
  }

  /**
   *  Returns the action which initiated the navigation
   *  @return action
   */
  public String getFromAction()
  {
    return mFromAction;
  }

  /**
   *  Returns the navigation outcome which was computed for the navigation operation.
   *  @return navigation outcome
   */
  public String getOutcome()
  {
    return mOutcome;
  }
  
  /**
   *  Returns the currently pending NavigationConfirmationToken, if any.
   *  @param adfcContext the ADFc context
   *  @return confirmationToken
   */
  public static NavigationConfirmationToken getNavigationConfirmationToken(AdfcContext adfcContext)
  {
    Map<String, Object> sessionMap = JsfInterface.getInstance().getSessionMap();

    // The key is built from the current root viewPort ID, so there is at most one pending token
    // per root viewPort. For example, root ID "vp1" gives
    // "oracle.adf.controller.confirmationToken.vp1".
    String token = createTokenForCurrentWindow(adfcContext);
    Object stored = sessionMap.get(token);
    // The instanceof check also yields null when nothing is stored under the key or when a value
    // of another type is stored there.
    if (stored instanceof NavigationConfirmationToken)
    {
      return (NavigationConfirmationToken)stored;
    }
    else
    {
      return null;
    }
  }

  /**
   *  Places the NavigationConfirmationToken into the session map.
   *  @param adfcContext the ADFc context
   *  @param confirmationToken the token to place into session state
   *  @return token name
   */
  public static String putNavigationConfirmationToken(AdfcContext adfcContext, NavigationConfirmationToken confirmationToken)
  {
    Map<String, Object> sessionMap = JsfInterface.getInstance().getSessionMap();

    String token = createTokenForCurrentWindow(adfcContext);
    // Overwrites any token already pending for the same root viewPort.
    sessionMap.put(token, confirmationToken);
    return token;
  }

  private static String createTokenForCurrentWindow(AdfcContext adfcContext)
  {
    // The same prefix is used for both get and put, so both compute identical keys.
    StringBuilder sb = new StringBuilder("oracle.adf.controller.confirmationToken.");
    String rootViewportId = adfcContext.getCurrentRootViewPort().getViewPortId();
    sb.append(rootViewportId);

    return sb.toString();
  }
}
