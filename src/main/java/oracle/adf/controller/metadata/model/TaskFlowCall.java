package oracle.adf.controller.metadata.model;

import java.util.Map;

import oracle.adf.controller.TaskFlowId;

/**
 * The metadata of a <code>task-flow-call</code> activity: the called task
 * flow (a static <code>task-flow-reference</code> or an EL
 * <code>dynamic-task-flow-reference</code>), the input parameters passed and
 * the return values received, and how the called task flow is shown.
 */
public interface TaskFlowCall
  extends Activity
{
  /** Value of {@link #getDisplayType()} for a dialog shown in an inline popup. */
  public static final String INLINE_POPUP = "inline-popup";

  /** Value of {@link #getDisplayType()} for a dialog shown in a new browser window. */
  public static final String EXTERNAL_WINDOW = "external-window";

  /**
   * @return the id of the called task flow, or null when the reference is dynamic
   */
  TaskFlowId getTaskFlowDefinitionId();

  /**
   * @return the EL expression that gives the called task flow id (a
   *         {@link TaskFlowId} or its <code>document#id</code> string), or null
   *         when the reference is static
   */
  String getDynamicTaskFlowReference();

  /**
   * @return the input parameters passed to the called task flow, by name, in
   *         document order
   */
  Map<String, ValueMapping> getInputParameters();

  /**
   * @return the EL expression of a map whose entries are passed as input
   *         parameters as well, or null
   */
  String getInputParameterMap();

  /**
   * @return the return values received from the called task flow, by name,
   *         in document order; each maps a return value name to the EL
   *         expression it is stored into
   */
  Map<String, ValueMapping> getReturnValues();

  /**
   * @return true if the called task flow runs in a dialog
   */
  boolean runAsDialog();

  /**
   * @return the name of the return value handed to the dialog's return
   *         listener, or null
   */
  String getDialogReturnValue();

  /**
   * @return {@link #INLINE_POPUP}, {@link #EXTERNAL_WINDOW}, or null when the
   *         display type is not specified
   */
  String getDisplayType();

  /**
   * @return the URL of the remote application that serves the called task
   *         flow, or null for a local call
   */
  String getRemoteAppUrl();

  /**
   * @return the method expression invoked before the task flow is called, or null
   */
  String getBeforeListener();

  /**
   * @return the method expression invoked after the called task flow returns, or null
   */
  String getAfterListener();
}
