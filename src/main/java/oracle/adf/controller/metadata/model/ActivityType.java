package oracle.adf.controller.metadata.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Names of the activity types (the element names of activities).
 */
public final class ActivityType
{
  /**
   * The activity types a mobile task flow may hold.
   */
  public static final Collection<String> MOBILE_ACTIVITIES =
    Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList("view", "url-view", "method-call", "router", "task-flow-call",
                    "task-flow-return")));

  private ActivityType()
  {
  }
}
