/*
 * Extends the XML metadata resource so that adding activities or task flow definitions raises an
 * MDS custom audit event against the metadata object given at construction. Each add lets the base
 * class do the work first, then audits the added item by its id, and returns the base result
 * unchanged. The element factory and the mutable task flow definitions it hands out are wrapped in
 * matching audit-raising subclasses, so edits made through them are audited with the same metadata
 * object.
 */
package oracle.adfinternal.controller.metadata.model.mds;

import oracle.adf.controller.internal.resource.AdfcAuditEvents;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adfinternal.controller.metadata.model.xml.AdfcElementFactoryXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.MetadataResourceXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.TaskFlowDefinitionXmlImpl;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.mds.core.MetadataObject;

public class MdsMetadataResource extends MetadataResourceXmlImpl
{
  private MetadataObject mMO;

  /**
   * Each constant's name doubles as the audit event name, and its operation text comes from
   * AdfcAuditEvents under the same key.
   */
  private static enum MetadataResourceEvents
  {
    addTaskFlowDefinition(AdfcAuditEvents.get("addTaskFlowDefinition")),
    addActivity(AdfcAuditEvents.get("addActivity"));

    private MetadataResourceEvents(String operation)
    {
      mOperation = operation;
    }

    public String getOperation()
    {
      return mOperation;
    }

    private final String mOperation;
  }

  public MdsMetadataResource(MetadataResourceXmlImpl resource, MetadataObject mo)
  {
    super(resource);
    mMO = mo;
  }

  @Override
  public MdsElementFactory getElementFactory()
  {
    // A fresh MdsElementFactory is built on every call over the base factory's document; a null
    // from the base stays null.
    AdfcElementFactoryXmlImpl factory = (AdfcElementFactoryXmlImpl) super.getElementFactory();
    if (factory != null)
    {
      return new MdsElementFactory(factory, mMO);
    }
    return null;
  }

  @Override
  public TaskFlowDefinition getMutableTaskFlowDefinition(String taskFlowId)
  {
    TaskFlowDefinition taskFlow = super.getMutableTaskFlowDefinition(taskFlowId);
    return (taskFlow == null) ? null : new MdsTaskFlowDefinition((TaskFlowDefinitionXmlImpl)taskFlow, mMO);
  }

  @Override
  public boolean addActivity(String activityId, String type, Activity metadata)
  {
    boolean result = super.addActivity(activityId, type, metadata);
    // Runs after the base add whether or not it reported success, and names the activity by the id
    // passed in.
    raiseCustomAuditEventIfEnabled(MetadataResourceEvents.addActivity, 
                                   MdsAuditUtils.ACTIVITY_TYPE, activityId);
    return result;
  }

  @Override
  protected boolean addActivity(String activityId, String type, Activity metadata,
                                DomPosition dp)
  {
    boolean result = super.addActivity(activityId, type, metadata, dp);
    raiseCustomAuditEventIfEnabled(MetadataResourceEvents.addActivity, 
                                   MdsAuditUtils.ACTIVITY_TYPE, activityId);
    return result;
  }

  @Override
  public boolean addTaskFlowDefinition(TaskFlowDefinition taskFlowDef)
  {
    boolean result = super.addTaskFlowDefinition(taskFlowDef);
    // The audited name is the definition's id attribute, read after the base add.
    raiseCustomAuditEventIfEnabled(MetadataResourceEvents.addTaskFlowDefinition, 
                                   MdsAuditUtils.TASK_FLOW_TYPE, 
                                   taskFlowDef.getIdAttribute());
    return result;
  }

  private void raiseCustomAuditEventIfEnabled(MetadataResourceEvents event, String objectType,
                                              String objectName)
  {
    String eventName = event.toString();
    if (MdsAuditUtils.isAuditEnabled(eventName, mMO))
    {
      MdsAuditUtils.raiseCustomAuditEvent(eventName, event.getOperation(), objectType, objectName, mMO);
    }
  }
}
