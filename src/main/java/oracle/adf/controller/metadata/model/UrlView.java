package oracle.adf.controller.metadata.model;

import java.util.Map;

/**
 * A <code>url-view</code> activity: navigation to a URL.
 */
public interface UrlView
  extends Activity
{
  /**
   * @return the URL (may be an EL expression)
   */
  String getUrl();

  /**
   * @return the URL parameters, by name
   */
  Map<String, UrlParameter> getUrlParameters();
}
