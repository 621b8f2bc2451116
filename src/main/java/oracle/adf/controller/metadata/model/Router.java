package oracle.adf.controller.metadata.model;

import java.util.List;

/**
 * A <code>router</code> activity.
 */
public interface Router
  extends Activity
{
  /**
   * @return the cases, in their order
   */
  List<RouterCase> getCases();

  /**
   * @return the outcome when no case applies
   */
  String getDefaultOutcome();
}
