package oracle.adf.controller.activity;

/**
 * Raised when metadata names an activity type the controller does not know.
 */
public class UnknownActivityTypeException extends Exception
{
  /**
   * @param activityType the unknown type
   */
  public UnknownActivityTypeException(String activityType)
  {
    super("Unknown activity type: " + activityType);
  }

  private static final long serialVersionUID = 1L;
}
