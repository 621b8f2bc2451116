package oracle.adf.controller.metadata.model;

import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;

/**
 * A bounded task flow: a <code>task-flow-definition</code> (or a
 * <code>task-flow-template</code>) element of a task-flow document. Besides
 * the activities, control-flow rules and managed beans of every page flow it
 * has a single entry point (the default activity), input parameters, return
 * values, an initializer and a finalizer, and transaction settings. When the
 * definition references a template, the getters return the effective values:
 * the template's metadata with the definition's own metadata taking precedence.
 */
public interface TaskFlowDefinition
  extends PageFlow
{
  /**
   * Data-control scope of a task flow: whether it shares the data controls of
   * its caller or gets its own.
   */
  public enum DataControlScope
  {
    /** The task flow uses the data controls of its caller (the default). */
    SHARED("shared"),
    /** The task flow gets its own data-control frame. */
    ISOLATED("isolated");

    private DataControlScope(String name)
    {
      mName = name;
    }

    /**
     * @return the element name used in the task-flow document
     */
    public String getName()
    {
      return mName;
    }

    private final String mName;
  }

  /**
   * @return the id of this task flow (document name and <code>id</code> attribute)
   */
  TaskFlowId getTaskFlowId();

  /**
   * @return the activity entered when the task flow is called, or null when
   *         none is specified
   */
  ActivityId getDefaultActivityId();

  /**
   * @return the id of the template this definition is based on, or null
   */
  TaskFlowId getTemplateId();

  /**
   * @return true if this is a <code>task-flow-template</code>
   */
  boolean isTemplate();

  /**
   * @return true if the task flow is a train
   */
  boolean isTrain();

  /**
   * @return true if the views of the task flow are page fragments
   */
  boolean usePageFragments();

  /**
   * @return true if the task flow is critical (its state is preserved in an
   *         implicit save point, and leaving it asks for confirmation)
   */
  boolean isCritical();

  /**
   * @return the method expression invoked when the task flow is entered, or null
   */
  String getInitializer();

  /**
   * @return the method expression invoked when the task flow is left, or null
   */
  String getFinalizer();

  /**
   * @return the method expression invoked when the task flow is restored from
   *         a save point, or null
   */
  String getSavePointRestoreFinalizer();

  /**
   * @return the input parameter definitions by name, in document order
   */
  Map<String, TaskFlowInputParameter> getInputParameters();

  /**
   * @return the return value definitions by name, in document order
   */
  Map<String, NamedParameter> getReturnValues();

  /**
   * @return the transaction behaviour, or null when the task flow does not
   *         take part in transaction management
   */
  TransactionType getTransactionType();

  /**
   * @return true if no model save point is created when the task flow is
   *         entered in an existing transaction
   */
  boolean isNoSavePoint();

  /**
   * @return the data-control scope; never null (SHARED when not specified)
   */
  DataControlScope getDataControlScope();

  /**
   * @return the page-flow-scope behaviour named in the document (the name of
   *         the child element of <code>page-flow-scope-behavior</code>), or null
   */
  String getPageFlowScopeBehavior();

  /**
   * @return the re-entry behaviour; never null for a parsed definition
   *         (re-entry allowed when not specified)
   */
  TaskFlowReentry getTaskFlowReentry();

  /**
   * @return the URL and remote visibility of the task flow, or null when the
   *         document specifies none
   */
  Visibility getVisibility();
}
