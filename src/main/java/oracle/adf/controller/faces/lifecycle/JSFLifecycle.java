package oracle.adf.controller.faces.lifecycle;

/**
 * The ids of the JSF phases as page phase listeners are told about them:
 * each is the ordinal of the matching {@link javax.faces.event.PhaseId}.
 */
public final class JSFLifecycle
{
  private JSFLifecycle()
  {
  }

  /** The JSF Apply Request Values phase ({@code PhaseId.APPLY_REQUEST_VALUES}). */
  public static final int JSF_APPLY_REQUEST_VALUES_ID = 2;

  /** The JSF Invoke Application phase ({@code PhaseId.INVOKE_APPLICATION}). */
  public static final int JSF_INVOKE_APPLICATION_ID = 5;

  /** The JSF Render Response phase ({@code PhaseId.RENDER_RESPONSE}). */
  public static final int JSF_RENDER_RESPONSE_ID = 6;
}
