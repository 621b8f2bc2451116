package oracle.adf.controller.metadata.model;

import java.util.Map;

/**
 * The <code>bookmark</code> settings of a view: the method run when the
 * bookmarked URL is requested and the URL parameters.
 */
public interface Bookmark
  extends UIInfo
{
  /**
   * @return the method expression run on a bookmark request, or null
   */
  String getMethod();

  /**
   * @return the URL parameters, by name
   */
  Map<String, UrlParameter> getUrlParameters();
}
