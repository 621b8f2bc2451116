/*
 * Extends the XML view activity so that changing its page name raises the setPageName custom audit
 * event against the metadata object bound at construction.
 */
package oracle.adfinternal.controller.metadata.model.mds;

import oracle.adf.controller.internal.resource.AdfcAuditEvents;
import oracle.adfinternal.controller.metadata.model.xml.ViewXmlImpl;
import oracle.mds.core.MetadataObject;

public class MdsView extends ViewXmlImpl
{
  private enum ViewEvents
  {
    setPageName(AdfcAuditEvents.get("setPageName"));

    ViewEvents(String operation)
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

  MdsView(ViewXmlImpl view, MetadataObject mo)
  {
    super(view);
    mMO = mo;
  }

  @Override
  public boolean setPageName(String pageName)
  {
    boolean result = super.setPageName(pageName);
    // The audited object name is the new page name as passed in, and the audit check runs after
    // the base setter whatever it returned.
    raiseCustomAuditEventIfEnabled(ViewEvents.setPageName, MdsAuditUtils.VIEW_ACTIVITY_TYPE, pageName);
    return result;
  }

  private void raiseCustomAuditEventIfEnabled(ViewEvents event, String objectType,
                                              String objectName)
  {
    String eventName = event.toString();
    // Nothing is raised unless MdsAuditUtils reports this event as enabled for the metadata
    // object.
    if (MdsAuditUtils.isAuditEnabled(eventName, mMO))
    {
      MdsAuditUtils.raiseCustomAuditEvent(eventName, event.getOperation(), objectType, objectName, mMO);
    }
  }
}
