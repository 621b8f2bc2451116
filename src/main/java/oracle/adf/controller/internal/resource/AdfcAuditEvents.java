package oracle.adf.controller.internal.resource;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * The operation texts of the audit events the controller raises when its
 * metadata is changed through MDS, by event type.
 */
public class AdfcAuditEvents extends ListResourceBundle
{
  /**
   * @param eventType an audit event type, e.g. <code>addActivity</code>
   * @return the operation text of the event type
   */
  public static String get(String eventType)
  {
    return ResourceBundle.getBundle(AdfcAuditEvents.class.getName()).getString(eventType);
  }

  @Override
  protected Object[][] getContents()
  {
    return CONTENTS;
  }

  private static final Object[][] CONTENTS =
  {
    { "addTaskFlowDefinition", "Add task flow definition" },
    { "addActivity", "Add activity" },
    { "setPageName", "Set page name" }
  };
}
