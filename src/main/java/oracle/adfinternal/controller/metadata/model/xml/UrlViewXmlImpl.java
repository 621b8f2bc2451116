/*
 * Reads and represents a url-view activity from controller metadata XML: a required url, named
 * url-parameter entries and the display information shared with other activities. parse first
 * takes the description, display name, icons and id from the element through UIInfoXmlImpl.parse.
 * It then scans the element's direct children for the url and parameter nodes and hands every
 * value to the Builder, which copies them into a new instance. The DOM element is kept on the
 * instance only when the parsing context is mutable. The setters and the add and remove methods
 * pass their changes to inherited helpers, and the parameters end up in a read-only map keyed by
 * parameter name.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.controller.metadata.model.UrlView;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UrlViewXmlImpl
  extends ActivityXmlImpl
  implements UrlView, ActivityParsingLogic
{
  protected UrlViewXmlImpl()
  {
    super();
  }

  @Override
  public String getUrl()
  {
    return mUrl;
  }

  @Override
  public Map<String, UrlParameter> getUrlParameters()
  {
    return mParameters;
  }

  @Override
  public UrlView parseMetadata(ParsingContext pc, Element element)
  {
    return parse(pc, element);
  }

  public static UrlView parse(ParsingContext pc, Element element)
  {
    UIInfo uiInfo = null;
    String url;

    uiInfo = UIInfoXmlImpl.parse(pc, element);

    NodeList kids = element.getChildNodes();
    int count = kids.getLength();

    url = null;

    List<Node> parameterNodes = new ArrayList<Node>();

    for( int i = 0; i < count; ++i )
    {
      Node node = kids.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        String name = node.getNodeName();
        if (name.equals("url"))
        {
          // Each later url element overwrites the value read from an earlier one, so the last url
          // child wins.
          url = XmlUtil.getNullifiedAndTrimmedNodeText(node);
        }
        else if (name.equals("url-parameter"))
        {
          // Parameter nodes are only collected here and parsed after the url check, so a missing
          // url fails before any parameter is parsed.
          parameterNodes.add(node);
        }
      }
    }
    // The url is required; a missing url is a parsing error.
    if (url == null)
    {
      throw XmlUtil.createAndLogParsingException(pc,
                                                 ExceptionKey.URL_NULL,
                                                 null);
    }
    Map<String, UrlParameter> parameters =
      parseUrlParams(pc, parameterNodes);

    UrlViewXmlImpl.Builder builder = new UrlViewXmlImpl.Builder()
    .url(url).parameters(parameters);
    builder.activityType("url-view");
    // The builder is fresh, so uiInfo copies the parsed description as is instead of joining it to
    // an earlier one with a comma, and it also takes the parsed id attribute.
    builder.uiInfo(uiInfo).parsingContext(pc);
    // Only a mutable context keeps the DOM element on the built view.
    if (pc.isMutable())
    {
      builder.node(element);
    }
    UrlViewXmlImpl urlView = builder.build();
    urlView.setMetadataObject(urlView);
    return urlView;
  }

  private static Map<String, UrlParameter>
    parseUrlParams(ParsingContext pc, List<Node> nodes)
  {
    // With no url-parameter children the shared empty map is returned and no HashMap is allocated.
    if (nodes.isEmpty())
    {
      return Collections.<String, UrlParameter>emptyMap();
    }
    // Sized so the entries fit under HashMap's default 0.75 load factor without a resize: three
    // nodes give (int)(3/0.75f) + 1 = 5.
    Map<String, UrlParameter> params =
      new HashMap<String, UrlParameter>((int)(nodes.size()/0.75f) + 1);
    for (Node parameterNode : nodes)
    {
      UrlParameter urlParam =
        UrlParameterXmlImpl.parse(pc, parameterNode);
      // Parameters that parse to null are skipped, and a repeated name replaces the earlier
      // parameter, so the map can hold fewer entries than there were nodes.
      if (urlParam != null)
      {
        params.put(urlParam.getName(), urlParam);
      }
    }
    return params;
  }

  /**
   * Creates a an url-view node.
   * @param pc              the parsing context
   * @param document        the owner document
   * @param url             the url
   * @return the url viewnode or null if there is a problem creating it
   */
  protected static Node createUrlViewNode(ParsingContext pc,
                                          Document document,
                                          String url)
  {
    // create the url node
    Node urlViewNode =
      XmlUtil.createNode(document, "url-view");
    // Either creation step failing gives null; this method does not insert the url-view node
    // anywhere, it only fills it with its url child.
    if (urlViewNode == null)
    {
      return null;
    }
    // create the url info
    if (XmlUtil.createAndInsertNode(pc,
                                urlViewNode,
                                "url",
                                url) == null)
    {
      return null;
    }
    return urlViewNode;
  }

  /**
   * Compares the url first, then the parameter maps: equal sizes plus a matching parameter under
   * every key of this map, checked through UrlParameterXmlImpl.equivalent, with the loop stopping
   * at the first mismatch.
   */
  boolean equivalent(UrlViewXmlImpl other)
  {
    if( this == other )
    {
      return true;
    }
    if( other == null )
    {
      return false;
    }
    boolean result = equals(mUrl , other.mUrl);
    if (!result)
    {
      return false;
    }
    if (mParameters.size() != other.mParameters.size())
    {
      return false;
    }
    Set<Map.Entry<String, UrlParameter>> entrySet = mParameters.entrySet();
    for (Map.Entry<String, UrlParameter> e : entrySet)
    {
      UrlParameterXmlImpl param = (UrlParameterXmlImpl)e.getValue();
      UrlParameterXmlImpl otherParam =
        (UrlParameterXmlImpl)other.mParameters.get(e.getKey());
      if (param != null)
      {
        if (!param.equivalent(otherParam))
        {
          result = false;
          break;
        }
      }
      else if (otherParam != null)
      {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * Set the url.
   * @param url The url to be set, may not be null.
   * @return true if no error occurred.
   */
  public boolean setUrl( String url )
  {
    return setNotNullNodeValue("url", mUrl, url, LOG,
                               "DTRT_URL_NOT_SPECIFIED");
  }

  /**
   * Add url parameter to url view
   * @param parameter The parameter, may not be null.
   * @return true if no error occurred.
   */
  public boolean addUrlParameter( UrlParameter parameter )
  {
    // The existing parameter names are passed to the inherited helper; a null map or a null
    // parameter is passed on as null instead of being dereferenced here.
    return addParameter((mParameters != null ? mParameters.keySet() : null),
                        (parameter != null ? parameter.getName() : null),
                        parameter,
                        "url-parameter",
                        LOG);
  }

  /**
   * Remove a url parameter
   * @param parameter The parameter, may not be null.
   * @return true if no error occurred.
   */
  public boolean removeUrlParameter( UrlParameter parameter )
  {
    return removeParameter(
      (mParameters != null ? mParameters.keySet() : null),
      (parameter != null ? parameter.getName() : null),
      parameter,
      LOG);
  }

  private String mUrl;
  private Map<String, UrlParameter> mParameters;

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(UrlViewXmlImpl.class);

  // The builder extends the parent's builder so that all builder
  // methods return the right types for complete fluency.
  protected static class Builder extends ActivityXmlImpl.Builder
  {
    private String mUrl;
    /**
     * Defaults to an empty map so a view built without calling parameters still gets a non-null
     * map in init.
     */
    private Map<String, UrlParameter> mParameters =
      Collections.<String, UrlParameter>emptyMap();

    public Builder()
    {
      super();
    }

    public UrlViewXmlImpl.Builder url(String url)
    {
      mUrl = url;
      return this;
    }

    public UrlViewXmlImpl.Builder parameters(Map<String, UrlParameter> parameters)
    {
      mParameters = parameters;
      return this;
    }

  @Override
    public UrlViewXmlImpl build()
    {
      UrlViewXmlImpl built = new UrlViewXmlImpl();
      init(built);
      return built;
    }

    protected void init(UrlViewXmlImpl built)
    {
      super.init(built);
      built.mUrl = mUrl;
      // The stored map is a read-only view, so callers of getUrlParameters cannot change it,
      // though later changes to the map handed to the builder still show through it.
      built.mParameters = Collections.unmodifiableMap(mParameters);
    }
  }

}
