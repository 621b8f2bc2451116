// Stand-in for Oracle MDS's MDSCustomAuditEvent: a custom audit event and its fields.
package oracle.mds.audit.event;

import java.util.Collections;
import java.util.Map;

/**
 * A custom audit event created by a component's audit support.
 */
public class MDSCustomAuditEvent
{
  /**
   * @param componentName the auditing component
   * @param eventType the event type (for example "addActivity")
   * @param operation the operation text
   * @param objectType the type of the changed object
   * @param objectName the name of the changed object
   * @param attributes further attributes, or null
   */
  public MDSCustomAuditEvent(String componentName, String eventType, String operation,
                             String objectType, String objectName, Map<String, String> attributes)
  {
    mComponentName = componentName;
    mEventType = eventType;
    mOperation = operation;
    mObjectType = objectType;
    mObjectName = objectName;
    mAttributes = attributes == null? Collections.<String, String>emptyMap():
                  Collections.unmodifiableMap(attributes);
  }

  /** @return the auditing component */
  public String getComponentName()
  {
    return mComponentName;
  }

  /** @return the event type */
  public String getEventType()
  {
    return mEventType;
  }

  /** @return the operation text */
  public String getOperation()
  {
    return mOperation;
  }

  /** @return the type of the changed object */
  public String getObjectType()
  {
    return mObjectType;
  }

  /** @return the name of the changed object */
  public String getObjectName()
  {
    return mObjectName;
  }

  /** @return further attributes (never null) */
  public Map<String, String> getAttributes()
  {
    return mAttributes;
  }

  /** @return the name of the document the event was raised on, or null before it is raised */
  public String getDocumentName()
  {
    return mDocumentName;
  }

  /**
   * Records the document the event was raised on; called by the audit support on raising.
   * @param documentName absolute document name
   */
  public void setDocumentName(String documentName)
  {
    mDocumentName = documentName;
  }

  @Override
  public String toString()
  {
    return mComponentName + ":" + mEventType + "[" + mOperation + ", " + mObjectType + " '" +
      mObjectName + "' in " + mDocumentName + "]";
  }

  private final String mComponentName;
  private final String mEventType;
  private final String mOperation;
  private final String mObjectType;
  private final String mObjectName;
  private final Map<String, String> mAttributes;
  private volatile String mDocumentName;
}
