package oracle.adf.controller.metadata.provider;

import java.util.List;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.beans.ManagedBean;

/**
 * One parsed metadata document: the unbounded activities, rules and beans it
 * holds, and its task flow definitions.
 */
public interface MetadataResource
{
  /**
   * @return the name of the document
   */
  String getName();

  /**
   * @return the parsing context the document was parsed with
   */
  ParsingContext getParsingContext();

  /**
   * @return the control flow rules of the unbounded task flow, by from-activity
   */
  Map<ActivityId, ControlFlowRule> getAdfControlFlowRules();

  /**
   * @return the activities of the unbounded task flow
   */
  Map<ActivityId, Activity> getAdfActivities();

  /**
   * @return the task flow definitions and templates of the document
   */
  Map<TaskFlowId, TaskFlowDefinition> getTaskFlowDefinitions();

  /**
   * @return the exception handler of the unbounded task flow, or null
   */
  ActivityId getExceptionHandlerId();

  /**
   * @return the managed beans of the unbounded task flow, by name
   */
  Map<String, ManagedBean> getManagedBeans();

  /**
   * @return the names of further resources this one refers to
   */
  List<String> getMetadataResourceNames();
}
