package oracle.adf.controller.resource;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The keys of the controller's exception messages. The text of each message
 * is in the bundle <code>oracle.adf.controller.resource.ControllerMessages</code>,
 * a {@link MessageFormat} pattern whose parameters are the ones the code
 * passes with the key.
 */
public enum ExceptionKey
{
  WRONG_ROOT_TAG,
  CYCLIC_TEMPLATE_REF,
  CANNOT_FIND_DEFAULT_ACTIVITY,
  DEFAULT_ACTIVITY_DOES_NOT_EXIST,
  PARENT_OUTCOME_NULL,
  URL_NULL,
  METADATA_NOT_FOUND,
  DTRT_NOT_SUPPORTED,
  DEPENDENCY_NOT_FOUND,
  CANNOT_CREATE_MDS_SESSION,
  CONTROLLER_NOT_INITIALIZED,
  ROUTING_FAILED,
  UNHANDLED_EXCEPTION,
  NO_ACTIVITY_METADATA,
  UNKNOWN_ACTIVITY_TYPE,
  VIEWPORT_CANNOT_EXECUTE_ACTIVITY_TYPE,
  VIEWPORT_FRAGMENTS,
  SUBMITTED_VIEW_SET_ON_REGION,
  INVOKE_METHOD_FAILED,
  TASK_FLOW_NOT_FOUND,
  INPUT_PARAMETER_REQUIRED,
  INPUT_PARAMETER_CONVERSION_FAILED,
  RETURN_VALUE_CONVERSION_FAILED,
  TRANSACTION_REQUIRED,
  FINALIZER_EXCEPTION,
  INVALID_REMOTE_TASK_FLOW_RETURN,
  INVALID_RETURN_ID,
  INVALID_STACK_ID,
  BOOKMARK_FAILED,
  BOOKMARK_UPDATE_FAILED,
  URL_REMOTE_ENCODE_FAILED,
  URL_REMOTE_RETURN_ENCODE_FAILED,
  CYCLIC_BEAN_REF,
  CANNOT_INSTANTIATE_CLASS,
  CANNOT_SET_BEAN_PROPERTY,
  CANNOT_SET_NULL,
  SCOPE_TOO_SHORT,
  BINDING_EXPRESSION_FAILED,
  POST_CONSTRUCT_FAILED,
  STATE_POP_LAST,
  INVALID_SCOPE_ID,
  NULL_WINDOW_ID,
  SAVEPOINT_ID_NULL,
  SAVEPOINT_JNDI_NOT_SPECIFIED,
  SAVEPOINT_NO_JNDI,
  SAVEPOINT_DB_LOGIN_FAILED,
  SAVEPOINT_CONN_CLOSE_FAILED,
  SAVEPOINT_COMMIT_FAILED,
  SAVEPOINT_INSERT_FAILED,
  SAVEPOINT_DELETE_FAILED,
  SAVEPOINT_DELETEALL_FAILED,
  SAVEPOINT_QUERY_FAILED,
  SAVEPOINT_RETRIEVE_FAILED,
  SAVEPOINT_SERIALIZE_FAILED,
  SAVEPOINT_DESERIALIZE_FAILED,
  SAVEPOINT_STATEMT_FAILED;

  /**
   * Returns the text of this message with the given parameters filled in.
   * @param params the parameters of the message; may be empty
   * @return the formatted message
   */
  public String getMessage(Object... params)
  {
    String pattern;
    try
    {
      // The enum constant's name is the bundle key, so renaming a constant needs the same change
      // in the bundle. A missing bundle and a missing key both throw MissingResourceException and
      // fall back to the plain key text.
      pattern = ResourceBundle.getBundle(BUNDLE_NAME).getString(name());
    }
    catch (MissingResourceException e)
    {
      // no text for the key: show the key and its parameters
      StringBuilder text = new StringBuilder(name());
      // The array is null only when a caller passes (Object[]) null explicitly.
      if (params != null)
      {
        for (Object param : params)
          text.append(' ').append(param);
      }
      return text.toString();
    }

    // The pattern follows MessageFormat rules: a single quote starts quoted text, so an apostrophe
    // must be written as two. A placeholder with no matching parameter stays as literal {n} text.
    return new MessageFormat(pattern).format(params == null ? new Object[0] : params);
  }

  private static final String BUNDLE_NAME = "oracle.adf.controller.resource.ControllerMessages";
}
