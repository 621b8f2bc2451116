/*
 * Holds the fixed labels, section titles and filler strings used to build diagnostic text, such as
 * view port, task flow, security, metadata and request details. It has no behaviour of its own and
 * cannot be instantiated, so callers refer to the constants statically. Callers must mind the
 * trailing separators: some strings end in ": ", some in a newline, and some in neither.
 */
package oracle.adfinternal.controller.util.diagnostic;

///
/// String constants used when building diagnostic output.
public class StringConstants
{
  /**
   * Each of these field labels ends with ": ", so the value can be appended directly, as in
   * "Status: " followed by the status text.
   */
  public static final String DIAG_TEMPLATE            = "Taskflow Template ID: ";
  public static final String DIAG_STATUS              = "Status: ";
  public static final String DIAG_DCFRAME             = "DataControlFrame ID: ";
  public static final String DIAG_TRANSACTION         = "Transaction Open: ";
  public static final String DIAG_DOCUMENT_NAME       = "Document Name: ";
  public static final String DIAG_DOCUMENT_LOCATION   = "Document Location: ";
  public static final String DIAG_CUSTOMIZED          = "Customized: ";
  public static final String DIAG_ACTIVITY_COUNT      = "Activity Count: ";
  public static final String DIAG_VIEW_ID             = "Current View ID: ";
  public static final String DIAG_VIEWPORT_ID         = "View Port ID: ";
  public static final String DIAG_CLIENT_ID           = "Client ID: ";
  public static final String DIAG_IS_WINDOW           = "Window View Port: ";
  public static final String DIAG_IS_DIALOG           = "Dialog View Port: ";
  public static final String DIAG_TASKFLOW_ID         = "Taskflow ID: ";
  public static final String DIAG_DOCUMENT_XML        = "Document XML: ";
  public static final String DIAG_RESOURCE_NAME       = "Resource Name: ";
  /**
   * Unlike the field labels, this marker ends with its own newline, so it stands on a line of its
   * own.
   */
  public static final String DIAG_CURRENT_VP          = "=====>> Current View Port <<=====\n";
  
  // Basic string constants
  public static final String STR_NULL                 = "Null";
  /**
   * This heading has no trailing newline; the caller supplies the line break.
   */
  public static final String STR_DIAG_INFO            = "==== Additional View Port Diagnostics ====";
  public static final String STR_ROOT                 = "Root";
  public static final String STR_CHILD                = "Child";
  /**
   * These two fallbacks already end in a newline, so no NEWLINE should follow them.
   */
  public static final String STR_EMPTY_STACK          = "Empty Stack\n";
  public static final String STR_UNKNOWN              = "Unknown";
  /**
   * A zero count kept as text, so it can be appended like the other strings.
   */
  public static final String STR_ZERO                 = "0";
  public static final String STR_NOT_AVAILABLE        = "Not Available\n";
  /**
   * This is a literal "\n", not the platform line separator.
   */
  public static final String NEWLINE                  = "\n";
  
  // Section titles and labels
  public static final String DIAG_VP_TITLE            =
    "View Port Hierarchy\n" +
    "------------------";
  /**
   * The underline matches the title length: "Security Context" has 16 characters and 16 dashes.
   */
  public static final String DIAG_SEC_TITLE           =
    "Security Context\n" +
    "----------------";
  public static final String DIAG_BINDING_CONTAINER_TITLE  =
    "Binding Container Hierarchy\n" +
    "---------------------------";
  public static final String DIAG_SEC_USERNAME        = "User Name: ";
  public static final String DIAG_SEC_PRINCIPALS      = "Principals: ";
  /**
   * Unlike the other section titles, this one ends with a newline after its underline.
   */
  public static final String DIAG_METADATA_SERVICE    = "Metadata Service\n" +
                                                        "----------------\n";
  public static final String DIAG_UNBOUNDED_FLOW      = "Unbounded Flow";
  public static final String DIAG_BOOTSTRAP           = "Bootstrap Resources:";
  public static final String DIAG_ACTIVITIES          = "Activities";
  public static final String DIAG_REQUEST_CACHE       = "Request Cache:";
  public static final String DIAG_CALLING_VIEW        = "Calling View Activity: ";
  public static final String DIAG_PAGE_FLOW_STACK     = "Page Flow Stack\n";
  public static final String DIAG_REQUEST_HEADERS_TITLE   = "Request Headers\n";
  public static final String DIAG_REQUEST_TITLE       = "Request Details\n" +
                                                        "---------------";
  /**
   * These request labels have no ": " suffix, so the caller adds any separator.
   */
  public static final String DIAG_REQUEST_METHOD      = "Request Method";
  public static final String DIAG_REQUEST_PATH        = "Request Path";
  public static final String DIAG_REQUEST_URL         = "Request URL";
  
  
  /**
   * Two spaces per level; deeper nesting repeats this string.
   */
  public static final String INDENT = "  ";
  
  /**
   * The private constructor prevents instances of this constants-only class.
   */
  private StringConstants()
  {
  }  
}
