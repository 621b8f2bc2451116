package oracle.adf.controller.internal;

/**
 * A navigation the controller is about to perform in a view port.
 */
public class PreNavigateEvent
{
  /**
   * @param viewPort the view port that navigates
   * @param bindingPath the binding path of the activity being navigated
   *        from, or of the current view
   */
  public PreNavigateEvent(ViewPortContextFwk viewPort, String bindingPath)
  {
    mViewPort = viewPort;
    mBindingPath = bindingPath;
  }

  /**
   * @return the view port that navigates
   */
  public ViewPortContextFwk getViewPort()
  {
    return mViewPort;
  }

  /**
   * @return the binding path of the activity being navigated from, or of
   *         the current view
   */
  public String getBindingPath()
  {
    return mBindingPath;
  }

  private final ViewPortContextFwk mViewPort;
  private final String mBindingPath;
}
