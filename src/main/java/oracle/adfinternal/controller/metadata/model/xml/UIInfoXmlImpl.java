package oracle.adfinternal.controller.metadata.model.xml;

import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Defines information that is used to display the element in a tool
 * such as the ADF Controller editor.
 */
public class UIInfoXmlImpl
  extends AdfcNodeImpl
  implements UIInfo
{

  protected UIInfoXmlImpl()
  {
    super();
  }

  protected UIInfoXmlImpl( UIInfoXmlImpl uiInfo )
  {
    super(uiInfo);
    // The copy takes the four display strings as well as the state the superclass copies.
    mDescription = uiInfo.mDescription;
    mDisplayName = uiInfo.mDisplayName;
    mLargeIcon = uiInfo.mLargeIcon;
    mSmallIcon = uiInfo.mSmallIcon;
  }

  public UIInfo getUIInfo()
  {
    // This object is its own UIInfo.
    return this;
  }

  /**
   * Returns the description of this metadata object.
   * <p>
   * The description is also used as the tooltip for the metadata object
   * in the ADF Controller editor.
   * @return The description of this metadata object.
   */
  @Override
  public String getDescription()
  {
    return mDescription;
  }

  /**
   * Returns the display name of this metadata object.
   * <p>
   * The display name is used to display metadata objects in the ADF
   * Controller editor.
   * @return The display name of this metadata object.
   */
  @Override
  public String getDisplayName()
  {
    return mDisplayName;
  }

  /**
   * Returns the file location of the large icon to display in the editor.
   * @return The location of the large icon.
   */
  @Override
  public String getLargeIcon()
  {
    return mLargeIcon;
  }

  /**
   * Returns the file location of the small icon to display in the editor.
   * @return The location of the small icon.
   */
  @Override
  public String getSmallIcon()
  {
    return mSmallIcon;
  }

  /**
   * Creates a UIInfo implementation from a DOM node.
   * @param pc The parsing context.
   * @param n The node to be parsed.
   * @return The new UIInfo implementation.
   */
  public static UIInfo parse( ParsingContext pc, Node n )
  {
    String description = null;
    String displayName = null;
    String smallIcon = null;
    String largeIcon = null;
    Node node = n;
    if( node != null )
    {
      NodeList kids = node.getChildNodes();
      int count = kids.getLength();
      for( int i = 0; i < count; ++i )
      {
        // The parameter n is left untouched so that the id lookup and builder.node() below use the
        // parent element, not the last child visited.
        node = kids.item(i);
        if(node.getNodeType() == Node.ELEMENT_NODE )
        {
          String name = node.getNodeName();
          // If an element repeats, the last one in document order wins, because each match
          // overwrites the earlier value.
          if( name.equals("description") )
          {
            // CollapsedStringAdapter trims and folds each run of whitespace into one space, for
            // example "  My   task\n flow " becomes "My task flow". The icon paths below are only
            // trimmed.
            String text = XmlUtil.getNullifiedAndTrimmedNodeText(node);
            CollapsedStringAdapter adapter =
              new CollapsedStringAdapter();
            description = adapter.unmarshal(text);
          }
          else if( name.equals("display-name") )
          {
            String text = XmlUtil.getNullifiedAndTrimmedNodeText(node);
            CollapsedStringAdapter adapter =
              new CollapsedStringAdapter();
            displayName = adapter.unmarshal(text);
          }
          else if(name.equals("icon"))
          {
            Node iconNode = XmlUtil.getChildByName(node, "small-icon");
            if (iconNode != null)
            {
              smallIcon = XmlUtil.getNullifiedAndTrimmedNodeText(iconNode);
            }
            iconNode = XmlUtil.getChildByName(node, "large-icon");
            if (iconNode != null)
            {
              largeIcon = XmlUtil.getNullifiedAndTrimmedNodeText(iconNode);
            }
          }
        }
      }
    }

    String id =
      XmlUtil.getAttributeText(n, "id");
    UIInfoXmlImpl.Builder builder = new UIInfoXmlImpl.Builder()
    .description(description).displayName(displayName)
    .largeIcon(largeIcon).smallIcon(smallIcon);
    builder.parsingContext(pc).id(id);
    // The DOM node is kept only for mutable contexts, since the setters edit that node. An
    // immutable result holds only the parsed strings.
    if (pc.isMutable())
    {
      builder.node(n);
    }
    return builder.build();
  }

  /**
   * Appends the specified values to the parent node.
   *
   * @param pc        The parsing context.
   * @param parent    The node on which to append the values.
   * @param description The description to be set, possibly null;
   * @param displayName The display name to be set, possibly null.
   * @param largeIcon   The icon to be used, possibly null.
   * @param smallIcon   The icon to be used, possibly null.
   */
  protected static void appendUIInfo(
    ParsingContext pc,
    Node           parent,
    String         description,
    String         displayName,
    String         largeIcon,
    String         smallIcon)
  {
    // Children are written in the order description, display-name, icon.
    XmlUtil.createAndInsertNode(
                       pc,
                       parent, "description", description);
    XmlUtil.createAndInsertNode(
                       pc,
                       parent, "display-name", displayName);
    // An icon element is added only when at least one path is non-null. Inside it, small-icon goes
    // before large-icon.
    if (largeIcon != null || smallIcon != null)
    {
      Node iconNode =
        XmlUtil.createNode(parent.getOwnerDocument(), "icon");
      if (iconNode != null)
      {
        XmlUtil.createAndInsertNode(pc,
                           iconNode, "small-icon", smallIcon);
        XmlUtil.createAndInsertNode(pc,
                           iconNode, "large-icon", largeIcon);
        XmlUtil.insertNode(
               pc,
               parent, iconNode);
      }
    }
  }

  /**
   * Sets the description of this metadata object.
   * <p>
   * The description is also used as the tooltip for the metadata object
   * in the ADF Controller editor.
   *
   * @param description The new description of this metadata object.
   */
  public boolean setDescription( String description )
  {
    if( !checkModificationAllowed() )
    {
      return false;
    }

    ParsingContext pc = getParsingContext();
    // Only the DOM is changed here. mDescription keeps the value it had when parsed or built.
    return XmlUtil.setAddOrRemoveNode(
                                pc,
                                getNode(), "description", description);
  }

  /**
   * Sets the display name of this metadata object.
   * <p>
   * The display name is used to display metadata objects in the ADF
   * Controller editor.
   * @param displayName The new display name of this metadata object.
   */
  public boolean setDisplayName( String displayName )
  {
    if( !checkModificationAllowed() )
    {
      return false;
    }

    ParsingContext pc = getParsingContext();
    return XmlUtil.setAddOrRemoveNode(
                                pc,
                                getNode(), "display-name", displayName);
  }

  /**
   * Sets the location of the large icon to display in the editor.
   * @param largeIcon The location of the large icon.
   */
  public boolean setLargeIcon( String largeIcon )
  {
    return setIcon(largeIcon, "large-icon");
  }

  /**
   * Sets the location of the small icon to display in the editor.
   * @param smallIcon The location of the small icon.
   */
  public boolean setSmallIcon( String smallIcon )
  {
    return setIcon(smallIcon, "small-icon");
  }

  private boolean setIcon(String icon, String nodeName)
  {
    if( !checkModificationAllowed() )
    {
      return false;
    }

    // A blank path is treated like null, so clearing an icon that has no icon element does nothing
    // and succeeds.
    icon = XmlUtil.nullifyAndTrim(icon);
    ParsingContext pc = getParsingContext();
    Node iconNode = XmlUtil.getChildByName(getNode(), "icon");
    if (iconNode == null)
    {
      if (icon == null)
      {
        // Nothing to do.
        return true;
      }
      else
      {
        // The icon element is created only when there is a value to store, and it must be inserted
        // before its child can be set.
        iconNode = XmlUtil.createNode(getDocument(), "icon");
        if (!XmlUtil.insertNode(
                             pc,
               getNode(), iconNode))
        {
          // If the icon element cannot be inserted, the setter reports failure and the child is
          // not written.
          return false;
        }
      }
    }
    return XmlUtil.setAddOrRemoveNode(
                                pc,
                                iconNode, nodeName, icon);
  }

  protected boolean equivalent( UIInfoXmlImpl other, boolean checkContentOnly )
  {
    if( this == other )
    {
      return true;
    }

    if( other == null )
    {
      return false;
    }

    // The four display strings are compared before the inherited state. Equal objects must match
    // on all of them.
    return equals(mDescription , other.mDescription) &&
       equals(mDisplayName , other.mDisplayName) &&
       equals(mSmallIcon , other.mSmallIcon) &&
       equals(mLargeIcon , other.mLargeIcon) &&
       super.equivalent(other, checkContentOnly);
  }

  private String mDescription;
  private String mDisplayName;
  private String mLargeIcon;
  private String mSmallIcon;

  // Builder uses private (or protected) constructor on implementation.
  public static class Builder extends AdfcNodeImpl.Builder
  {
    private String mDescription;
    private String mDisplayName;
    private String mLargeIcon;
    private String mSmallIcon;

    public UIInfoXmlImpl.Builder uiInfo( UIInfo uiInfo )
    {
      if (uiInfo != null)
      {
        if (mDescription != null && !mDescription.isEmpty())
        {
          // A description already set on this builder is kept and joined with a comma, for example
          // "Start" and "Entry page" give "Start,Entry page". A null incoming description becomes
          // the text "null", for example "Start,null".
          mDescription = String.format("%s,%s", mDescription,
                                                uiInfo.getDescription());
        }
        else
        {
          mDescription = uiInfo.getDescription();
        }
        // The other values replace whatever the builder held, even when the incoming value is
        // null.
        mDisplayName = uiInfo.getDisplayName();
        mLargeIcon   = uiInfo.getLargeIcon();
        mSmallIcon   = uiInfo.getSmallIcon();
        // The id is taken from the given UIInfo, so it overrides an earlier id() call on this
        // builder.
        id(uiInfo.getIdAttribute());
      }
      return this;
    }
    
    public UIInfoXmlImpl.Builder description(String description)
    {
      mDescription = description;
      return this;
    }
    
    public UIInfoXmlImpl.Builder displayName(String displayName)
    {
      mDisplayName = displayName;
      return this;
    }

    public UIInfoXmlImpl.Builder largeIcon(String largeIcon)
    {
      mLargeIcon = largeIcon;
      return this;
    }

    public UIInfoXmlImpl.Builder smallIcon(String smallIcon)
    {
      mSmallIcon = smallIcon;
      return this;
    }

    @Override
    public UIInfoXmlImpl build()
    {
      UIInfoXmlImpl built = new UIInfoXmlImpl();
      // super.init() fills the inherited state first, then the four display strings are copied.
      init(built);
      return built;
    }

    protected void init(UIInfoXmlImpl built)
    {
      super.init(built);
      built.mDescription = mDescription;
      built.mDisplayName = mDisplayName;
      built.mLargeIcon = mLargeIcon;
      built.mSmallIcon = mSmallIcon;
    }
  }

}
