// Stand-in for Oracle MDS's MDSSessionAuditSupport: creates and records a component's custom audit events.
package oracle.mds.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.mds.audit.event.MDSCustomAuditEvent;
import oracle.mds.core.MetadataObject;

/**
 * Audit support of one component in an MDS session. Auditing is always on; raised events are
 * kept in order and can be read with {@link #getRaisedEvents()}.
 */
public class MDSSessionAuditSupport
{
  /**
   * @param componentName the auditing component
   */
  public MDSSessionAuditSupport(String componentName)
  {
    mComponentName = componentName;
  }

  /**
   * @return true: the stand-in's audit session is always open
   */
  public boolean isAuditable()
  {
    return true;
  }

  /**
   * @param eventType the event type
   * @param mo the metadata object the event concerns
   * @return true when an event of the type on the object would be recorded
   */
  public boolean isAuditable(String eventType, MetadataObject mo)
  {
    return isAuditable() && eventType != null && mo != null;
  }

  /**
   * Creates (does not raise) a custom audit event of this component.
   */
  public MDSCustomAuditEvent createCustomAuditEvent(String eventType, String operation,
                                                    String objectType, String objectName,
                                                    Map<String, String> attributes)
  {
    return new MDSCustomAuditEvent(mComponentName, eventType, operation, objectType, objectName,
                                   attributes);
  }

  /**
   * Raises (records) an event on a metadata object.
   */
  public void raiseCustomAuditEvent(MDSCustomAuditEvent event, MetadataObject mo)
  {
    event.setDocumentName(mo == null? null: mo.getName());
    synchronized (mEvents)
    {
      mEvents.add(event);
    }
  }

  /**
   * @return a copy of the events raised so far, oldest first
   */
  public List<MDSCustomAuditEvent> getRaisedEvents()
  {
    synchronized (mEvents)
    {
      return new ArrayList<MDSCustomAuditEvent>(mEvents);
    }
  }

  /**
   * Forgets the events raised so far.
   */
  public void clearRaisedEvents()
  {
    synchronized (mEvents)
    {
      mEvents.clear();
    }
  }

  private final String mComponentName;
  private final List<MDSCustomAuditEvent> mEvents = new ArrayList<MDSCustomAuditEvent>();
}
