/*
 * Collects the element and attribute names that the XML metadata classes compare with DOM node
 * names and use when creating nodes; for example, ViewXmlImpl matches a view's children against
 * PAGE, REDIRECT, BOOKMARK, INPUT_PAGE_PARAMETER, TRAIN_STOP and VIEW_ID. Each field is a static
 * final String initialised with a literal, which makes it a compile-time constant that Java
 * inlines into every class that reads it, so a changed value takes effect there only after those
 * classes are recompiled. Matching elsewhere uses String.equals, so each value must have exactly
 * the case and spelling used in the documents.
 */
package oracle.adfinternal.controller.metadata.model.xml;

/**
 * Final with a private constructor, so it serves only as a holder of constants and can be neither
 * subclassed nor instantiated.
 */
public final class XmlTokens
{
  /**
   * CONFIG_ROOT holds the same text, so a name test against either constant matches the same
   * element.
   */
  public final static String ADFC_CONFIG = "adfc-config";
  /**
   * This is a separate root name, so a test for ADFC_CONFIG alone does not match a document with
   * this root.
   */
  public final static String ADFC_MOBILE_CONFIG = "adfc-mobile-config";
  public final static String AFTER_LISTENER = "after-listener";
  public final static String BEFORE_LISTENER = "before-listener";
  public final static String BOOKMARK = "bookmark";
  public final static String CASE = "case";
  public final static String CLASS = "class";
  public final static String COMMIT = "commit";
  public final static String CONVERTER = "converter";
  public final static String CONFIG_ROOT = "adfc-config";
  public final static String CONTROL_FLOW_CASE = "control-flow-case";
  public final static String CONTROL_FLOW_RULE = "control-flow-rule";
  public final static String CRITICAL = "critical";    
  public final static String DATA_CONTROL_SCOPE = "data-control-scope";    
  public final static String DEFAULT_ACTIVITY = "default-activity";    
  public final static String DEFAULT_OUTCOME = "default-outcome";    
  public final static String DESCRIPTION = "description";    
  public final static String DISPLAY_NAME = "display-name"; 
  public final static String DISPLAY_TYPE = "display-type"; 
  public final static String DIALOG_RETURN_VALUE = "dialog-return-value"; 
  public final static String DOCUMENT = "document"; 
  public final static String DYNAMIC_TASK_FLOW_REFERENCE = "dynamic-task-flow-reference"; 
  public final static String ERROR_MESSAGE = "error-message"; 
  public final static String ERROR_OUTCOME = "error-outcome"; 
  public final static String EXCEPTION_HANDLER = "exception-handler"; 
  public final static String EXPRESSION = "expression";
  public final static String EXTERNAL_WINDOW = "external-window"; 
  public final static String FACES_CONFIG_NAME = "faces-config-name";
  
  public final static String FINALIZER = "finalizer"; 
  public final static String FIXED_OUTCOME = "fixed-outcome"; 
  public final static String FROM_ACTION = "from-action"; 
  /**
   * The value ends in "-id" although the field name does not, so search documents by the value
   * rather than by the field name; TO_ACTIVITY follows the same pattern.
   */
  public final static String FROM_ACTIVITY = "from-activity-id"; 
  public final static String FROM_OUTCOME = "from-outcome"; 
  public final static String FROM_VALUE = "from-value"; 
  public final static String ICON = "icon"; 

  /**
   * ID and ID_ATTRIBUTE hold identical text, so comparisons against either behave the same.
   */
  public final static String ID = "id";
  public final static String ID_ATTRIBUTE = "id";

  public final static String IF = "if"; 
  public final static String IGNORE = "ignore"; 
  public final static String LARGE_ICON = "large-icon"; 
  public final static String LIST_ENTRIES = "list-entries";
  public final static String LIST_ENTRY = "list-entry";
  public final static String KEY = "key";
  public final static String KEY_CLASS = "key-class";
  public final static String INITIALIZER = "initializer"; 
  public final static String INLINE_POPUP = "inline-popup";
  /**
   * This is distinct from INPUT_PARAMETER; ViewXmlImpl collects only children with this exact name
   * as input page parameters.
   */
  public final static String INPUT_PAGE_PARAMETER = "input-page-parameter";
  public final static String INPUT_PARAMETER = "input-parameter";
  public final static String INPUT_PARAMETER_DEFINITION = "input-parameter-definition";
  public final static String INPUT_PARAMETER_MAP = "input-parameter-map";
  public final static String MAP_ENTRIES = "map-entries";
  public final static String MAP_ENTRY = "map-entry";
  public final static String MANAGED_BEAN = "managed-bean"; 
  public final static String MANAGED_BEAN_CLASS = "managed-bean-class"; 
  public final static String MANAGED_BEAN_NAME = "managed-bean-name"; 
  public final static String MANAGED_BEAN_SCOPE  = "managed-bean-scope"; 
  public final static String MANAGED_PROPERTY  = "managed-property"; 
  public final static String METADATA = "metadata"; 
  public final static String METADATA_RESOURCE  = "metadata-resource"; 
  public final static String METHOD = "method"; 
  public final static String NAME = "name";
  public final static String NEW_TRANSACTION = "new-transaction"; 
  public final static String NO_SAVE_POINT = "no-save-point"; 
  public final static String NULL_VALUE = "null-value"; 
  public final static String OUTCOME = "outcome"; 
  /**
   * The page child is both recognised while parsing a view and written when ViewXmlImpl creates a
   * new view node, so a change here affects reading and writing together.
   */
  public final static String PAGE = "page"; 
  public final static String PAGE_FLOW_SCOPE_BEHAVIOR = "page-flow-scope-behavior";
  
  public final static String PARAMETER = "parameter"; 
  public final static String PARENT_OUTCOME = "parent-outcome";
  public final static String PASS_BY_VALUE = "pass-by-value";
  public final static String PERMISSION = "permission";    
    
  public final static String PRIVILEGE_MAP = "privilege-map";
  public final static String PROPERTY_CLASS = "property-class";
  public final static String PROPERTY_NAME = "property-name";
  /**
   * ViewXmlImpl treats this as a marker element: its presence alone sets the redirect flag to
   * true.
   */
  public final static String REDIRECT = "redirect"; 
  public final static String REENTRY_ALLOWED = "reentry-allowed";
  
  public final static String REENTRY_OUTCOME_DEPENDENT = "reentry-outcome-dependent";
  public final static String REENTRY_NOT_ALLOWED = "reentry-not-allowed";
    
  public final static String REMOTE_APP_URL = "remote-app-url";
  public final static String REMOTE_INVOCABLE = "remote-invocable";
  public final static String REQUIRED = "required"; 
  public final static String REQUIRES_EXISTING_TRANSACTION = "requires-existing-transaction"; 
  public final static String REQUIRES_TRANSACTION = "requires-transaction"; 
  public final static String RESTORE_SAVE_POINT = "restore-save-point"; 
  
  public final static String RETURN_VALUE = "return-value";
  
  public final static String RETURN_VALUE_DEFINITION = "return-value-definition";
  public final static String ROLLBACK = "rollback"; 
  public final static String ROOT_OUTCOME = "root-outcome";
  public final static String RUN_AS_DIALOG = "run-as-dialog";
  public final static String SMALL_ICON = "small-icon"; 
  public final static String SECURITY = "security"; 
  public final static String SAVE_POINT_ID = "save-point-id"; 
  /**
   * The literal is split across two lines, but the value is a single string like the others.
   */
  public final static String SAVE_POINT_RESTORE_FINALIZER = 
    "save-point-restore-finalizer"; 
  public final static String SEQUENTIAL = "sequential"; 
  public final static String SKIP = "skip"; 
  public final static String SUPPORTS_TRANSACTION = "supports-transaction"; 
  
  public final static String TASK_FLOW_DEFINITION = "task-flow-definition"; 
  public final static String TASK_FLOW_HINT = "task-flow-hint"; 
  public final static String TASK_FLOW_TEMPLATE = "task-flow-template"; 
  
  public final static String TASK_FLOW_REENTRY = "task-flow-reentry";
  public final static String TASK_FLOW_REFERENCE = "task-flow-reference"; 
  public final static String TEMPLATE_REFERENCE = "template-reference"; 
  public final static String TO_ACTIVITY = "to-activity-id"; 
  public final static String TO_STRING = "to-string"; 
  public final static String TO_VALUE = "to-value"; 
  public final static String TRAIN = "train"; 
  public final static String TRAIN_STOP = "train-stop"; 
  public final static String TRANSACTION = "transaction"; 
  public final static String TRANSITION = "transition"; 
  public final static String TRANSPORT_GUARANTEE = "transport-guarantee"; 
  public final static String USE_PAGE_FRAGMENTS = "use-page-fragments"; 
  public final static String URL = "url"; 
  public final static String URL_INVOKE_ALLOWED = "url-invoke-allowed"; 
  public final static String URL_INVOKE_DISALLOWED = "url-invoke-disallowed"; 

  public final static String URL_VIEW = "url-view"; 
  public final static String URL_PARAMETER = "url-parameter"; 
  public final static String VALUE = "value";
  public final static String VALUE_CLASS = "value-class";
  
  /**
   * The view id is a child separate from PAGE; a view can carry both, and only the page is
   * required during parsing.
   */
  public final static String VIEW_ID = "view-id";
  public final static String VISIBILITY = "visibility";  

  /**
   * Prevents instances; every member is accessed statically.
   */
  private XmlTokens() { }
}
