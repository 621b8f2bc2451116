package oracle.adf.controller.internal;

import java.io.Serializable;

/**
 * Queued on a view port by a parent-action activity of a region's task flow:
 * the outcome the parent view port navigates with.
 */
public class ParentActionEvent implements Serializable
{
  /**
   * @param outcome the outcome for the parent view port
   */
  public ParentActionEvent(String outcome)
  {
    mOutcome = outcome;
  }

  /**
   * @return the outcome for the parent view port
   */
  public String getOutcome()
  {
    return mOutcome;
  }

  private final String mOutcome;

  private static final long serialVersionUID = 1L;
}
