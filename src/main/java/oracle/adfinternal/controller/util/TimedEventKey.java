package oracle.adfinternal.controller.util;

/**
 * The kinds of {@link TimedEvent}: the operations whose duration the
 * controller logs.
 */
public enum TimedEventKey
{
  /** Running an activity. */
  EXECUTE_ACTIVITY("Execute activity"),
  /** Fetching a metadata document from its store. */
  FETCH_METADATA("Fetch metadata"),
  /** Creating a managed bean. */
  INSTANTIATE_BEAN("Instantiate managed bean"),
  /** Parsing a metadata document. */
  PARSE_DOCUMENT("Parse metadata document"),
  /** Parsing a task flow definition. */
  PARSE_TASKFLOW("Parse task flow definition");

  private TimedEventKey(String description)
  {
    mDescription = description;
  }

  /**
   * @return a short description of the operation, for the log
   */
  String getDescription()
  {
    return mDescription;
  }

  private final String mDescription;
}
