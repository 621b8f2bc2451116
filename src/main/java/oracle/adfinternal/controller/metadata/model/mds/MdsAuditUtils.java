package oracle.adfinternal.controller.metadata.model.mds;

import oracle.adf.share.ADFContext;
import oracle.mds.audit.MDSSessionAuditSupport;
import oracle.mds.audit.event.MDSCustomAuditEvent;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MetadataObject;

public final class MdsAuditUtils
{
  private MdsAuditUtils()
  {
  }

  /**
   * Names the component whose audit support is requested from the MDS session.
   */
  private static final String AUDIT_COMPONENT_NAME = "ADF";

  protected static final String ACTIVITY_TYPE = "ADFc Activity";

  protected static final String VIEW_ACTIVITY_TYPE = "ADFc View Activity";

  protected static final String TASK_FLOW_TYPE = "ADFc Task Flow";

  protected static final String CONTROL_FLOW_CASE_TYPE = "ADFc Control Flow Case";

  /**
   * Assumes the current ADFContext holds a base MDS session of type MDSSession; the cast fails
   * otherwise.
   */
  private static MDSSessionAuditSupport getAuditSupport()
  {
    // obtain an MDSSession from the current context
    MDSSession mds = (MDSSession)ADFContext.getCurrent().getBaseMDSSessionAsObject();

    // get an MDSSessionAuditSupport object for the ADF audit component
    return mds.getAuditSupport(AUDIT_COMPONENT_NAME);
  }

  protected static void raiseCustomAuditEvent(String eventType, String operation, String objectType,
                                              String objectName, MetadataObject mo)
  {
    // The audit support is looked up again from the current context on every call.
    MDSSessionAuditSupport auditSupp = getAuditSupport();

    // create an audit event using a create method on
    // MDSSessionAuditSupport
    MDSCustomAuditEvent auditEvent =
      auditSupp.createCustomAuditEvent(eventType, operation, objectType, objectName, null);

    // raise an audit event using a raise method on
    // MDSSessionAuditSupport
    auditSupp.raiseCustomAuditEvent(auditEvent, mo);
  }

  /**
   * Specific event auditability is queried only when the session is auditable at all; otherwise
   * this is always false.
   */
  protected static boolean isAuditEnabled(String eventName, MetadataObject mo)
  {
    MDSSessionAuditSupport auditSupp = getAuditSupport();

    // check for audit enablement.
    if (auditSupp.isAuditable())
    {
      return auditSupp.isAuditable(eventName, mo);
    }

    // in case audit session is not open / not required, return false.
    return false;
  }
}
