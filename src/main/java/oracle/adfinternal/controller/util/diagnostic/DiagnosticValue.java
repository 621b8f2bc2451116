package oracle.adfinternal.controller.util.diagnostic;

/**
 * Enum used to associate the text values to be logged for diagnostic
 * purposes.
 */
public enum DiagnosticValue {

  ACTIVITY_ID("Activity ID"),
  ACTIVITY_TASKFLOW_FOUND("Activity Taskflow Found"),
  CUSTOM_NAVIGATION("Custom Navigation"),
  EXCEPTION_MESSAGE("Fatal Error"),
  INITIAL_TASKFLOW("Initial Taskflow"),
  TASKFLOW_CUSTOMIZED("Taskflow Customized"),
  TASKFLOW_TEMPLATE_ID("Taskflow Template ID"),
  REQUESTED_RESOURCE_NAME("Requested Resource Name");

  private String mName;

  DiagnosticValue(String name) {
    mName = name;
  }

  @Override
  public String toString() {
    return mName;
  }
}
