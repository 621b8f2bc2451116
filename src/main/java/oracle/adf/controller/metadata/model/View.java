package oracle.adf.controller.metadata.model;

import java.util.List;

/**
 * A <code>view</code> activity: a page shown to the user.
 */
public interface View
  extends TrainStopContainer
{
  /**
   * @return the page that shows the view
   */
  String getPageName();

  /**
   * @return the bookmark settings, or null when the view is not bookmarkable
   */
  Bookmark getBookmark();

  /**
   * @return true if the view is shown with a redirect
   */
  boolean isRedirect();

  /**
   * @return the input page parameters, in document order
   */
  List<PageParameter> getInputPageParameters();
}
