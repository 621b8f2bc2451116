package oracle.adfinternal.controller.metadata.provider;

import java.util.ArrayList;
import java.util.List;

import oracle.adf.controller.metadata.provider.AdfcResourceNameProvider;

/**
 * The default resource name provider of a web application: the unbounded
 * task flow is made of the adfc-config documents of the libraries
 * (<code>/META-INF/adfc-config.xml</code>, every copy on the class path) and
 * of the application (<code>/WEB-INF/adfc-config.xml</code>). Either may be
 * missing. The application's document comes last so that its definitions
 * win over those of a library.
 */
public class ServletResourceNameProvider implements AdfcResourceNameProvider
{
  /**
   * Returns the names of the adfc-config documents. The list is new on every
   * call: callers may add to it.
   *
   * @return the names of the adfc-config documents
   */
  @Override
  public List<String> getAdfcResourceNames()
  {
    List<String> names = new ArrayList<String>(2);
    names.add(META_INF_ADFC_CONFIG);
    names.add(WEB_INF_ADFC_CONFIG);
    return names;
  }

  private static final String META_INF_ADFC_CONFIG = "/META-INF/adfc-config.xml";
  private static final String WEB_INF_ADFC_CONFIG = "/WEB-INF/adfc-config.xml";
}
