package oracle.adf.controller.internal;

/**
 * Registers listeners for the pre-navigate event of the current request.
 */
public interface PreNavigateEventProvider
{
  /**
   * @param listener a listener to tell before the current request navigates
   */
  void addPreNavigateListener(PreNavigateListener listener);

  /**
   * @param listener a listener added before
   */
  void removePreNavigateListener(PreNavigateListener listener);
}
