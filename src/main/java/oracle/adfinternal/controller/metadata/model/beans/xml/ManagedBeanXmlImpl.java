/*
 * Builds an in-memory managed-bean definition from a DOM element and lets callers edit that
 * element afterwards. The static parse method walks the direct children of the element and keeps
 * the name, scope and class. It records which kind of content the bean holds and passes the
 * managed-property children to ManagedPropertyXmlImpl. Inherited entries and UI info are parsed
 * separately, and everything is stored through Builder. The setters and add/remove methods write
 * to the retained DOM node rather than to the fields, and equivalent compares two parsed beans
 * field by field.
 */
package oracle.adfinternal.controller.metadata.model.beans.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.beans.CollectionEntry;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;
import oracle.adf.controller.metadata.model.beans.ManagedBeanType;
import oracle.adf.controller.metadata.model.beans.ManagedProperty;
import oracle.adf.controller.metadata.model.beans.MapEntry;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.metadata.model.xml.UIInfoXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * See {@link ManagedBean}
 */
public final class ManagedBeanXmlImpl
  extends EntriesHolderXmlImpl
  implements ManagedBean
{
  @Override
  public String getName()
  {
    return mName;
  }

  @Override
  public ManagedBeanScopeType getScope()
  {
    return mScope;
  }

  @Override
  public String getBeanClass()
  {
    return mBeanClass;
  }

  /**
   * For a bean with no managed-property children this is the empty list from
   * parseManagedProperties, not null.
   */
  @Override
  public List<ManagedProperty> getManagedProperties()
  {
    return mManagedProperties;
  }

  @Override
  public ManagedBeanType getManagedBeanType()
  {
    return mManagedBeanType;
  }

  /**
   * Parses below xml snippet and creates a ManagedBeanXmlImpl object
   * <managed-bean>
   *   <managed-bean-name/>
   *   <managed-bean-class/>
   *   <managed-bean-scope/>
   *   <managed-property>
   *     <property-name/>
   *     <value> or <null-value/> or <map-entries> or <list-entries/>
   *   </managed-property>
   * </managed-bean>
   */
  public static ManagedBeanXmlImpl parse(ParsingContext pc, Node node)
  {
    // getChildNodes counts every DOM child, including whitespace text nodes, so an element holding
    // only whitespace gets past the zero check.
    NodeList children = node.getChildNodes();
    int count = children.getLength();

    if (count == 0)
    {
      LOG.warning("PARSE_EMPTY_ELEMENT", XmlUtil.addLocation(LOG, pc, "managed-property"));
      return null;
    }

    // Inherited entries and UI info are read from the same element before the loop, independently
    // of the type detection below.
    EntriesHolderXmlImpl entries = EntriesHolderXmlImpl.parse(pc, node);

    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);

    String name = null;
    // Stays EMPTY when none of managed-property, list-entries or map-entries appears.
    ManagedBeanType type = ManagedBeanType.EMPTY;
    ManagedBeanScopeType scope = null;
    List<Node> propNodes = new ArrayList<Node>();
    String beanClass = null;

    // A repeated element simply overwrites the earlier value. If managed-bean-name,
    // managed-bean-scope or managed-bean-class is absent altogether, its value stays null without
    // any warning.
    for (int i = 0; i < count; i++)
    {
      Node child = children.item(i);
      String nodeName = child.getNodeName();

      // Managed bean has:
      // (1) Name
      if ("managed-bean-name".equals(nodeName))
      {
        // Whitespace-only text becomes null, which aborts the whole parse here.
        name = XmlUtil.getNullifiedAndTrimmedNodeText(child);

        if ((name == null))
        {
          LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, "managed-bean", "managed-bean-name"));
          return null;
        }
      }
      //(2) Scope
      else if ("managed-bean-scope".equals(nodeName))
      {
        // parseScope has already logged the reason when it returns null, so this branch returns
        // without a second warning.
        scope = parseScope(pc, child);

        if (scope == null)
        {
          return null;
        }

      }
      //(3) Class
      else if ("managed-bean-class".equals(nodeName))
      {
        beanClass = XmlUtil.getNullifiedAndTrimmedNodeText(child);

        if (beanClass == null)
        {
          LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, "managed-bean", "managed-bean-class"));
          return null;
        }
      }
      //(4) Zero or more managed properties
      else if ("managed-property".equals(nodeName))
      {
        // The last content element seen decides the type. For example, managed-property followed
        // by map-entries ends as MAP, yet the property node stays in propNodes and is still parsed
        // below.
        type = ManagedBeanType.MANAGED_PROPERTIES;
        propNodes.add(child);
      }
      else if ("list-entries".equals(nodeName))
      {
        type = ManagedBeanType.LIST;
      }
      else if ("map-entries".equals(nodeName))
      {
        type = ManagedBeanType.MAP;
      }
    }

    if (type == null)
    {
      LOG.warning("PARSE_UNKNOWN_TYPE", XmlUtil.addLocation(LOG, pc, "managed-bean"));
      return null;
    }

    // Properties are parsed only after the loop, so a bean that failed on name, scope or class
    // never parses its properties.
    List<ManagedProperty> props = parseManagedProperties(pc, propNodes);

    ManagedBeanXmlImpl.Builder builder =
      new ManagedBeanXmlImpl.Builder()
        .name(name)
        .scope(scope)
        .beanClass(beanClass)
        .managedProperties(props)
        .managedBeanType(type);

    builder.entries(entries).uiInfo(uiInfo).parsingContext(pc);

    // The node is kept only for mutable contexts; the setters below reach it through getNode().
    if (pc.isMutable())
    {
      builder.node(node);
    }

    return builder.build();
  }

  /**
   * Parses list of managed property nodes and creates a list of ManagedPropertyXmlImpl objects
   */
  private static List<ManagedProperty> parseManagedProperties(ParsingContext pc, List<Node> nodes)
  {
    // Returns the shared immutable empty list, so callers must not add to the result.
    if (nodes.isEmpty())
      return Collections.emptyList();

    ArrayList<ManagedProperty> props = new ArrayList<ManagedProperty>(nodes.size());

    for (Node node: nodes)
    {
      // A property that fails to parse returns null and is skipped. With three nodes of which one
      // fails, the list holds two.
      ManagedProperty prop = ManagedPropertyXmlImpl.parse(pc, node);

      if (prop != null)
      {
        props.add(prop);
      }
    }

    // Drops the spare capacity left by skipped properties.
    props.trimToSize();

    return props;
  }

  /**
   * parses node that represents bean scope
   */
  private static ManagedBeanScopeType parseScope(ParsingContext pc, Node node)
  {
    ManagedBeanScopeType scope = null;
    // A missing or blank scope is reported as an unknown type rather than an invalid value.
    String scopeName = XmlUtil.getNullifiedAndTrimmedNodeText(node);

    if (scopeName == null)
    {
      LOG.warning("PARSE_UNKNOWN_TYPE",
              XmlUtil.addLocation(LOG, pc, "managed-bean", "managed-bean-scope"));
      return null;
    }

    try
    {
      // valueOf requires the text to match an enum constant name exactly, including case. Any
      // other text is logged and leaves scope null.
      scope = ManagedBeanScopeType.valueOf(scopeName);
    }
    catch (IllegalArgumentException iaex)
    {
      LOG.warning("PARSE_INVALID_VALUE",
              XmlUtil.addLocation(LOG, pc, "managed-bean-scope", scopeName));
    }

    return scope;
  }

  /**
   * Parses node list that represents list-entries node and creates a list of CollectionEntry objects
   */
  protected static List<CollectionEntry> parseListEntries(ParsingContext pc, Node node)
  {
    // Every child element is passed to CollectionEntryXmlImpl, whatever its tag name, and the null
    // results are dropped.
    List<Element> listEntries = XmlUtil.getChildElements(node);

    List<CollectionEntry> entries = new ArrayList<CollectionEntry>(listEntries.size());

    for (Element listEntryNode: listEntries)
    {
      CollectionEntry listEntry = CollectionEntryXmlImpl.parse(pc, listEntryNode);

      if (listEntry != null)
      {
        entries.add(listEntry);
      }
    }

    return entries;
  }

  /**
   * parses node list that represents map-entries node and creates a list of MapEntry objects
   */
  protected static List<MapEntry> parseMapEntries(ParsingContext pc, Node node)
  {
    // Only children named map-entry are considered. Entries that fail to parse are dropped, so the
    // result may be shorter than the child count.
    List<Node> mapEntries = XmlUtil.getChildrenByName(node, "map-entry");

    List<MapEntry> entries = new ArrayList<MapEntry>(mapEntries.size());

    for (Node mapEntryNode: mapEntries)
    {
      MapEntry mapEntry = MapEntryXmlImpl.parse(pc, mapEntryNode);

      if (mapEntry != null)
      {
        entries.add(mapEntry);
      }
    }

    return entries;
  }

  // ================================================================================================
  //
  // Setters
  //
  // ================================================================================================


  public boolean setName(String name)
  {
    // Every mutator first checks that modification is allowed and returns false, changing nothing,
    // when it is not.
    if (!checkModificationAllowed())
    {
      return false;
    }

    ParsingContext pc = getParsingContext();

    String trimmed = XmlUtil.nullifyAndTrim(name);

    if (trimmed == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NAME_NOT_SPECIFIED");
      return false;
    }

    // The trimmed name is written to the DOM node. Unlike the scope and class setters, it does not
    // compare against the current value first.
    return XmlUtil.setAddOrRemoveNode(pc, getNode(), "managed-bean-name", trimmed);
  }

  public boolean setScope(ManagedBeanScopeType scope)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }

    ParsingContext pc = getParsingContext();


    if (scope == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_SCOPE_NOT_SPECIFIED");
      return false;
    }

    // Compared against the scope captured at parse time; asking for that same scope is logged as
    // an error and returns false.
    if (scope.equals(mScope))
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_MANAGED_BEAN_SCOPE_ALREADY_DEFINED",
                scope.toString());
      return false;
    }

    return XmlUtil.setAddOrRemoveNode(pc, getNode(), "managed-bean-scope", scope.toString());
  }

  public boolean setBeanClass(String beanClass)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }

    ParsingContext pc = getParsingContext();

    String trimmed = XmlUtil.nullifyAndTrim(beanClass);

    if (trimmed == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CLASS_NOT_SPECIFIED");
      return false;
    }

    // The comparison uses the trimmed text, so " Foo " is rejected when the parsed class is "Foo".
    if (trimmed.equals(mBeanClass))
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_MANAGED_BEAN_CLASS_ALREADY_DEFINED",
                  trimmed);
      return false;
    }

    return XmlUtil.setAddOrRemoveNode(pc, getNode(), "managed-bean-class", trimmed);
  }

  public static Node createManagedBeanNode(ParsingContext pc,
                                           Document document,
                                           String beanName,
                                           String beanClass,
                                           ManagedBeanScopeType beanScope)
  {
    // A null from createNode is passed straight back, and no children are created.
    Node managedBeanNode = XmlUtil.createNode(document, "managed-bean");

    if (managedBeanNode == null)
    {
      return null;
    }

    // Children are inserted in the order name, class, scope. beanScope must be non-null, because
    // toString is called on it.
    XmlUtil.createAndInsertNode(pc, managedBeanNode, "managed-bean-name",
                          beanName);
    XmlUtil.createAndInsertNode(pc, managedBeanNode, "managed-bean-class",
                          beanClass);
    XmlUtil.createAndInsertNode(pc, managedBeanNode, "managed-bean-scope",
                          beanScope.toString());

    return managedBeanNode;
  }

  public boolean addManagedProperty(ManagedProperty property)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }

    ParsingContext pc = getParsingContext();

    if (property == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_MANAGED_BEAN_PROPERTY");
      return false;
    }

    // The property's own DOM node is inserted, so the property must carry a node, as it does when
    // built in a mutable context.
    return XmlUtil.insertNode(pc, getNode(), property.getNode());
  }

  public boolean removeManagedProperty(ManagedProperty property)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }

    ParsingContext pc = getParsingContext();

    if (property == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_MANAGED_BEAN_PROPERTY");
      return false;
    }

    // Membership is tested against the list parsed at load time, using the list's contains, which
    // relies on equals.
    if (false == mManagedProperties.contains(property))
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_MANAGED_PROPERTY_NOT_FOUND");

      return false;
    }

    // Only the DOM child is removed; mManagedProperties is not changed here.
    return XmlUtil.removeNode(getNode(), property.getNode());
  }

  // ================================================================================================
  //
  // The util methods
  //
  // ================================================================================================

  /**
   * Compares the current managed bean with the other managed bean
   * @param other the managed bean instance to be compared with
   * @return true if the two managed beans are equivalent and false otherwise
   */
  public boolean equivalent(ManagedBeanXmlImpl other)
  {
    if (this == other)
      return true;
    if (other == null)
      return false;

    // The scalar fields and the inherited state must all match before the property lists are
    // compared.
    boolean result =
      equals(mName, other.mName) &&
      equals(mBeanClass, other.mBeanClass) &&
      equals(mManagedBeanType, other.mManagedBeanType) &&
      equals(mScope, other.mScope) &&
      super.equivalent(other);

    if (!result)
      return false;

    // Check the equality of managed properties.
    if (mManagedProperties.size() != other.mManagedProperties.size())
      return false;

    // Properties are compared by position, so [a, b] and [b, a] are not equivalent. Each element
    // must be a ManagedPropertyXmlImpl for the casts below to succeed.
    for (int i = 0; i < mManagedProperties.size(); i++)
    {
      ManagedPropertyXmlImpl prop = (ManagedPropertyXmlImpl)mManagedProperties.get(i);
      ManagedPropertyXmlImpl otherProp = (ManagedPropertyXmlImpl)other.mManagedProperties.get(i);

      if (prop != null)
      {
        if (!prop.equivalent(otherProp))
        {
          result = false;
          break;
        }
      }
      else if (otherProp != null)
      {
        result = false;
        break;
      }
    }
    return  result;
  }

  // ================================================================================================
  //
  // The builder
  //
  // ================================================================================================

  public static class Builder extends EntriesHolderXmlImpl.Builder
  {
    private String mName;
    private ManagedBeanScopeType mScope;
    private String mBeanClass;
    /**
     * Defaults to the empty list, so a bean built without calling managedProperties never holds
     * null here.
     */
    private List<ManagedProperty> mManagedProperties = Collections.emptyList();
    private ManagedBeanType mManagedBeanType;

    public Builder name(String name)
    {
      this.mName = name;
      return this;
    }

    public Builder scope(ManagedBeanScopeType scope)
    {
      this.mScope = scope;
      return this;
    }

    public Builder beanClass(String beanClass)
    {
      this.mBeanClass = beanClass;
      return this;
    }

    public Builder managedProperties(List<ManagedProperty> managedProperties)
    {
      this.mManagedProperties = managedProperties;
      return this;
    }

    public Builder managedBeanType(ManagedBeanType managedBeanType)
    {
      this.mManagedBeanType = managedBeanType;
      return this;
    }

    @Override
    public ManagedBeanXmlImpl build()
    {
      // The constructor is private, so this is the only way to create an instance; the parsing
      // context, node, entries and UI info are set through the inherited builder methods.
      ManagedBeanXmlImpl built = new ManagedBeanXmlImpl();
      init(built);
      return built;
    }

    // Initializing inherited and own properties
    protected void init(ManagedBeanXmlImpl built)
    {
      // The superclass part is initialized first, then the fields declared here.
      super.init(built);
      built.mName = this.mName;
      built.mScope = this.mScope;
      built.mBeanClass = this.mBeanClass;
      // The builder's list reference is stored as is; no copy is made here.
      built.mManagedProperties = this.mManagedProperties;
      built.mManagedBeanType = this.mManagedBeanType;
    }
  }

  // ================================================================================================
  //
  // Instance variables
  //
  // ================================================================================================

  private String mName;
  private ManagedBeanScopeType mScope;
  private String mBeanClass;
  private List<ManagedProperty> mManagedProperties;
  private ManagedBeanType mManagedBeanType;

  /**
   * One logger per class, shared by the static parse helpers and the instance setters.
   */
  private static final ADFLogger LOG = LogUtils.createADFLogger(ManagedBeanXmlImpl.class);

  /**
   * Kept private so that every instance is created and filled through Builder.init.
   */
  private ManagedBeanXmlImpl()
  {

  }
}
