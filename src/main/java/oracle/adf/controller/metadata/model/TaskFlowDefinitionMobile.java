package oracle.adf.controller.metadata.model;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;

/**
 * A bounded task flow of a mobile task-flow document
 * (<code>adfc-mobile-config</code>).
 */
public interface TaskFlowDefinitionMobile
  extends PageFlowMobile
{
  /**
   * @return the id of this task flow
   */
  TaskFlowId getTaskFlowId();

  /**
   * @return the activity entered when the task flow is called, or null
   */
  ActivityId getDefaultActivityId();
}
