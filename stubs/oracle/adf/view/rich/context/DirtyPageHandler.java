// Stand-in for Oracle ADF Faces' DirtyPageHandler: the view layer's service that warns about
// uncommitted data before a navigation and resumes or drops the navigation once the user answers.
package oracle.adf.view.rich.context;

/**
 * Decides whether the user is warned about uncommitted data, and is told
 * when a pending navigation is confirmed or canceled.
 */
public abstract class DirtyPageHandler
{
  /** Whether the uncommitted-data warning is on for the current page. */
  public enum UncommittedDataWarning
  {
    ON,
    OFF
  }

  /**
   * A navigation that waits for the user's confirmation.
   */
  public interface DirtyPageContext
  {
    /**
     * Asks the user to confirm the navigation.
     * @param confirmationToken identifies the pending navigation
     */
    void confirmNavigation(String confirmationToken);
  }

  /**
   * @return whether the warning is on for the current page
   */
  public abstract UncommittedDataWarning getUncommittedDataWarning();

  /**
   * @return true when the current page holds uncommitted data
   */
  public abstract boolean isDataDirty();

  /**
   * @param dirtyContext the navigation about to happen
   */
  public abstract void trackNavigation(DirtyPageContext dirtyContext);

  /**
   * @param confirmationToken the navigation the user confirmed
   */
  public abstract void navigationConfirmed(String confirmationToken);

  /**
   * @param confirmationToken the navigation the user canceled
   */
  public abstract void navigationCanceled(String confirmationToken);
}
