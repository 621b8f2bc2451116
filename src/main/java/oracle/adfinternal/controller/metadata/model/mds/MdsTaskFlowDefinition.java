/*
 * Extends the XML task flow definition so that every way of adding an activity raises the
 * addActivity custom audit event against a bound metadata object. All three add methods delegate
 * to the base class, then audit with the activity id as the object name, and return the base
 * result. Instances come from the element factory and the metadata resource, which pass in their
 * own metadata object.
 */
package oracle.adfinternal.controller.metadata.model.mds;

import oracle.adf.controller.internal.resource.AdfcAuditEvents;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adfinternal.controller.metadata.model.xml.TaskFlowDefinitionXmlImpl;
import oracle.mds.core.MetadataObject;

public class MdsTaskFlowDefinition extends TaskFlowDefinitionXmlImpl
{
  /**
   * The constant name is the event name checked by isAuditEnabled; the operation text is looked up
   * once, when the enum class initializes.
   */
  private enum TaskFlowEvents
  {
    addActivity(AdfcAuditEvents.get("addActivity"));

    private TaskFlowEvents(String operation)
    {
      mOperation = operation;
    }

    public String getOperation()
    {
      return mOperation;
    }

    private final String mOperation;
  }

  private MetadataObject mMO;

  MdsTaskFlowDefinition(TaskFlowDefinitionXmlImpl taskFlow, MetadataObject mo)
  {
    super(taskFlow);
    mMO = mo;
  }

  @Override
  public boolean addActivity(String activityId, String type, Activity taskFlowActivity)
  {
    boolean result = super.addActivity(activityId, type, taskFlowActivity);
    raiseCustomAuditEventIfEnabled(TaskFlowEvents.addActivity, MdsAuditUtils.ACTIVITY_TYPE, activityId);
    return result;
  }

  @Override
  public boolean addActivityAfter(String activityId, String type, Activity taskFlowActivity,
                                  Activity afterActivityRef)
  {
    boolean result = super.addActivityAfter(activityId, type, taskFlowActivity, afterActivityRef);
    // The before and after variants audit the same event as a plain add; the reference activity is
    // not recorded.
    raiseCustomAuditEventIfEnabled(TaskFlowEvents.addActivity, MdsAuditUtils.ACTIVITY_TYPE, activityId);
    return result;
  }

  @Override
  public boolean addActivityBefore(String activityId, String type, Activity taskFlowActivity,
                                   Activity beforeActivityRef)
  {
    boolean result = super.addActivityBefore(activityId, type, taskFlowActivity, beforeActivityRef);
    raiseCustomAuditEventIfEnabled(TaskFlowEvents.addActivity, MdsAuditUtils.ACTIVITY_TYPE, activityId);
    return result;
  }

  private void raiseCustomAuditEventIfEnabled(TaskFlowEvents event, String objectType,
                                              String objectName)
  {
    String eventName = event.toString();
    if (MdsAuditUtils.isAuditEnabled(eventName, mMO))
    {
      MdsAuditUtils.raiseCustomAuditEvent(eventName, event.getOperation(), objectType, objectName, mMO);
    }
  }
}
