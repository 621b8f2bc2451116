/*
 * Represents one view activity of a task flow, read from its XML element, and lets the element be
 * edited when the document is mutable. The static parse walks the element's direct children once,
 * collecting the page name, redirect flag, bookmark, train stop, view id and raw input page
 * parameter nodes. It rejects the view when the page is missing or any parameter fails to parse,
 * then hands the values to the nested Builder, whose init copies them into a new instance. The
 * add, remove and set methods first pass inherited checks and then change the DOM node obtained
 * from getNode. equivalent compares two parsed views field by field.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import oracle.adf.controller.metadata.model.Bookmark;
import oracle.adf.controller.metadata.model.PageParameter;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TrainStop;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the View ActivityMetadata interface over its XML form
 *
 * @see View
 */
public class ViewXmlImpl
  extends TrainStopContainerXmlImpl
  implements View, ActivityParsingLogic
{
  /**
   * Shared by the static parse and the instance editing methods; the string arguments given to it
   * are message keys, not message text.
   */
  private static final ADFLogger LOG = LogUtils.createADFLogger(ViewXmlImpl.class);

  private String            mPage;
  private boolean           mRedirect;
  private Bookmark          mBookmark;    
  /**
   * After Builder.init this is an unmodifiable wrapper; parse always supplies a non-null list,
   * empty when the view has no input page parameters.
   */
  private List<PageParameter> 
                            mInputs;
  private String            mViewId;

  protected ViewXmlImpl()
  {
    super();
  }

  /**
   * Shallow copy: the new instance shares the same Bookmark object and the same input list as the
   * source view.
   */
  protected ViewXmlImpl(ViewXmlImpl view)
  {
    super(view);
    mPage            = view.mPage;
    mRedirect        = view.mRedirect;
    mBookmark        = view.mBookmark;
    mInputs          = view.mInputs;
    mViewId          = view.mViewId;
  }

  public String getPageName()
  {
    return mPage;
  }


  public boolean isRedirect()
  {
    return mRedirect;
  }

  public List<PageParameter> getInputPageParameters()
  {
    return mInputs;
  }

  public Bookmark getBookmark()
  {
    return mBookmark;
  }

  /**
   * Entry point for ActivityParsingLogic; it delegates to the static parse, so both paths behave
   * identically.
   */
  public View parseMetadata(ParsingContext pc, Element node)
  {
    return parse(pc, node);
  }

  /**
   * Parsing method for view configuration.  Parses a view element.
   */
  public static View parse(ParsingContext pc, org.w3c.dom.Element element)
  {
    // UI info is read from the view element itself, before its children are scanned.
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, element);

    NodeList kids = element.getChildNodes();
    int count = kids.getLength();
    String pageName = null;
    String viewId = null;
    boolean redirect = false;
    Bookmark bookmark = null;
    TrainStop trainStop = null;
    List<Node> paramNodes = new ArrayList<Node>();

    // Only direct children are examined, and text and comment nodes are skipped; if a child such
    // as page or bookmark appears twice, the later one overwrites the earlier.
    for (int i = 0; i < count; i++)
    {
      Node node = kids.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        // getNodeName returns the qualified name, and equals is case-sensitive, so a prefixed or
        // differently cased element matches no token.
        String name = node.getNodeName();
        if (name.equals(XmlTokens.PAGE))
        {
          pageName = XmlUtil.getNullifiedAndTrimmedNodeText(node);
        }
        else if (name.equals(XmlTokens.REDIRECT))
        {
          // Only the presence of a redirect element matters; its content is never read.
          redirect = true;
        }
        else if (name.equals(XmlTokens.BOOKMARK))
        {
          bookmark = BookmarkXmlImpl.parse(pc, node);
        }
        else if (name.equals(XmlTokens.INPUT_PAGE_PARAMETER))
        {
          // Parameter nodes are only collected here, so they are parsed after the page name has
          // been confirmed.
          paramNodes.add(node);
        }
        else if (name.equals(XmlTokens.TRAIN_STOP))
        {
          trainStop = TrainStopXmlImpl.parse(pc, node);
        }
        else if (name.equals(XmlTokens.VIEW_ID))
        {
          viewId = XmlUtil.getNullifiedAndTrimmedNodeText(node);
        }
      }
    }

    // No page child, or one that yielded null, makes the whole view invalid; a warning is logged
    // and null is returned.
    if (pageName == null)
    {
      LOG.warning("PARSE_NULL_VALUE", 
                      XmlUtil.addLocation(LOG, pc, "view", "page")); 
      return null;
    }

    List<PageParameter> inputs = parsePageParameters(pc, paramNodes);

    // A single unparseable input parameter rejects the entire view.
    if (inputs == null)
      return null;

    Builder builder =
      new Builder().pageName(pageName)
                   .bookmark(bookmark)
                   .inputs(inputs)
                   .redirect(redirect);

    builder.activityType("view");
    builder.trainStop(trainStop)
           .uiInfo(uiInfo)
           .parsingContext(pc);
    // The DOM element is kept only for mutable contexts; the editing methods below work on
    // getNode.
    if (pc.isMutable())
    {
      builder.node(element);
    }
  
    builder.viewId(viewId);
    ViewXmlImpl view = builder.build();
    // The built instance is registered as its own metadata object.
    view.setMetadataObject(view);
    return view;
  }

  /**
   * Returns a shared empty list when there are no nodes. Otherwise parsing stops at the first
   * null: with three nodes where the second fails, null is returned, the third node is never
   * parsed and the first result is discarded.
   */
  private static List<PageParameter> parsePageParameters(ParsingContext pc,
                                               List<Node> nodes)
  {
    if (nodes.isEmpty())
      return Collections.<PageParameter>emptyList();

    List<PageParameter> inputs = new ArrayList<PageParameter>(nodes.size());
    for (Node node : nodes)
    {
      PageParameter param = PageParameterXmlImpl.parse(pc, node);
      if (param != null)
        inputs.add(param);
      else
        return null;
    }
    return inputs;
  }

  /**
   * Builds a detached view element with a page child holding pageName; returns null if either
   * creation step fails.
   */
  protected static Node createViewNode(ParsingContext pc, Document document,
                                       String pageName)
  {
    Node viewNode = XmlUtil.createNode(document, "view");
    if (viewNode == null)
      return null;

    if (XmlUtil.createAndInsertNode(pc, viewNode, XmlTokens.PAGE, 
                                pageName) == null)
    {
      return null;
    }
    return viewNode;
  }

  public boolean setPageName(String page)
  {
    return setNotNullNodeValue(XmlTokens.PAGE, mPage, page, LOG, 
                               "DTRT_PAGE_NAME_NOT_SPECIFIED"); 
  }


  public boolean setRedirect(boolean redirect)
  {
    return addOrRemoveOptionalEmptyNode(XmlTokens.REDIRECT, mRedirect, 
                    redirect, LOG, "DTRT_REDIRECT_ALREADY_SET"); 
  }

  public boolean addBookmark(Bookmark bookmark)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();                 
    if (bookmark == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_BOOKMARK"); 
      return false;
    }
    // A bookmark cannot be added while redirect is set; the same message key guards setRedirect.
    if (mRedirect)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_REDIRECT_ALREADY_SET", mRedirect); 
      return false;
    }
    // The bookmark's own DOM node is inserted into this view's node.
    return XmlUtil.insertNode(pc, getNode(), bookmark.getNode());
  }

  public boolean removeBookmark(Bookmark bookmark)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();                 
    if (bookmark == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_BOOKMARK"); 
      return false;
    }
    return XmlUtil.removeNode(getNode(), bookmark.getNode());
  }

  public boolean addInputPageParameter(PageParameter parameter)
  {
    return addNodeHolder(parameter, LOG, "DTRT_NULL_PARAMETER"); 
  }
  
  public boolean removeInputPageParameter(PageParameter parameter)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();                 

    if (parameter == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_PARAMETER"); 
      return false;
    }

    // Membership is tested with equals against the list captured at parse time.
    if (!mInputs.contains(parameter))
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_PARAMETER_NOT_FOUND", 
                  parameter.getFromValue()); 
      return false;
    }

    return XmlUtil.removeNode(getNode(), parameter.getNode());
  }

  boolean equivalent(ViewXmlImpl other)
  {
    if (this == other)
    {
      return true;
    }

    if (other == null)
    {
      return false;
    }

    // The page, the redirect flag and the inherited state must all match before the bookmark and
    // inputs are compared.
    boolean result = equals(mPage, other.mPage)
      && equals(Boolean.valueOf(mRedirect),
                Boolean.valueOf(other.mRedirect))
      && super.equivalent(other);
    
    if (result == false)
    {
      return false;
    }

    // When this view has no bookmark, the other view must also have none.
    result = (mBookmark != null)
      ? ((BookmarkXmlImpl)mBookmark).equivalent((BookmarkXmlImpl)other.mBookmark)
      : other.mBookmark == null;

    if (result == false)
    {
      return false;
    }

    // Comparing sizes first keeps the index loop below within range for both lists.
    if ( mInputs.size() != other.mInputs.size())
    {
        return false;
    }

    // The order of parameters matters: [a, b] and [b, a] are not equivalent even with matching
    // elements.
    for ( int i = 0; i < mInputs.size(); i++ )
    {
        PageParameterXmlImpl param = (PageParameterXmlImpl)mInputs.get( i );
        PageParameterXmlImpl otherParam = (PageParameterXmlImpl)other.mInputs.get( i );

        // A null entry is equivalent only to another null at the same index.
        if (param != null) 
        {
            if ( !param.equivalent(otherParam)) 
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

  public String getViewId()
  {
    return mViewId;
  }

  public boolean setViewId(String viewId)
  {
    return setNodeValue(XmlTokens.VIEW_ID, viewId);
  }

  /* The builder object allows for more flexibility during the construction
   * of the ViewXmlImpl object
   */
  static protected class Builder
    extends TrainStopContainerXmlImpl.Builder
  {
    private String mPageName;
    private boolean mRedirect;
    private Bookmark mBookmark;
    /**
     * The default empty list lets build succeed when inputs is never called.
     */
    private List<PageParameter> mInputs = Collections.<PageParameter>emptyList();
    private String mViewId;    

    public Builder() { }

    public Builder pageName(String pageName)
    {
      mPageName = pageName;
      return this;
    }

    public Builder bookmark(Bookmark bookmark)
    {
      mBookmark = bookmark;
      return this;
    }

    public Builder redirect(boolean redirect)
    {
      mRedirect = redirect;
      return this;
    }

    public Builder inputs(List<PageParameter> inputs)
    {
      mInputs = inputs;
      return this;
    }

    public Builder viewId(String viewId)
    {
      mViewId = viewId;
      return this;
    }

    /**
     * A new instance is filled by init, which subclasses can extend by calling super.init.
     */
    public ViewXmlImpl build()
    {
      ViewXmlImpl built = new ViewXmlImpl();
      init(built);
      return built;
    }

    protected void init(ViewXmlImpl built)
    {
      super.init(built);
      built.mPage = mPageName;
      built.mBookmark = mBookmark;

      built.mRedirect = mRedirect;

      // unmodifiableList wraps without copying, so later changes to the list given to inputs would
      // show through, but callers cannot modify it through the getter.
      built.mInputs = Collections.unmodifiableList(mInputs);

      built.mViewId = mViewId;      
    }
  }
}
