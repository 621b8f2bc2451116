/*
 * Turns a managed-property XML element into a read-only model object and edits that element's DOM
 * in place. The static parse method walks the element's children to find the name, the value kind
 * and an optional class, rejecting the element by logging a warning and returning null when
 * something required is absent. Results are collected in a Builder that copies them into the
 * private fields. The setters change only the DOM node the Builder kept, and changePropertyToType
 * first removes conflicting child elements so the element holds a single value kind.
 */
package oracle.adfinternal.controller.metadata.model.beans.xml;

import java.util.logging.Level;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.beans.ManagedProperty;
import oracle.adf.controller.metadata.model.beans.ManagedPropertyType;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * See {@link ManagedProperty}
 */
public final class ManagedPropertyXmlImpl
  extends EntriesHolderXmlImpl
  implements ManagedProperty
{
  @Override
  public String getPropertyName()
  {
    return mName;
  }

  @Override
  public ManagedPropertyType getPropertyType()
  {
    return mType;
  }

  @Override
  public String getPropertyClass()
  {
    return mPropertyClass;
  }

  @Override
  public String getValue()
  {
    return mValue;
  }
  
  /**
   * True when parse saw a null-value child; the type is then VALUE, and getValue has text only if
   * a value child was also present.
   */
  @Override
  public boolean isNullValue()
  {
    return mIsNullValue;
  }

  /**
   * Parses below xml snippet and creates a ManagedPropertyXmlImpl object
   * <managed-property>
   *   <property-name/>
   *   <value> or <null-value/> or <map-entries> or <list-entries/> </value>
   * </managed-property>
   */
  public static ManagedPropertyXmlImpl parse(ParsingContext pc, Node node)
  {
    // The child list holds every node kind, whitespace text included, so the empty check below
    // catches only an element with no children at all.
    NodeList children = node.getChildNodes();
    int count = children.getLength();
    
    if (count == 0)
    {
      LOG.warning("PARSE_EMPTY_ELEMENT", XmlUtil.addLocation(LOG, pc, "managed-property"));
      return null;
    }
    
    // List and map content is read from the same node by the inherited parser, separately from the
    // loop below, which only records which kind is present.
    EntriesHolderXmlImpl entries = EntriesHolderXmlImpl.parse(pc, node);

    String name = null;
    ManagedPropertyType type = null;
    String value = null;
    boolean isNullValue = false;
    String propertyClass = null;
    
    // Later children overwrite earlier ones: for value "a" followed by list-entries, the loop ends
    // with type LIST while value stays "a".
    for (int i = 0; i < count; i++)
    {
      Node child = children.item(i);
      String nodeName = child.getNodeName();

          // Managed property has:
          // (1) Name
          if ("property-name".equals(nodeName))
          {
            // A null result aborts the whole parse, but a managed-property with no property-name
            // child at all gets through with a null name.
            name = XmlUtil.getNullifiedAndTrimmedNodeText(child);

            if ((name == null))
            {
              LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, "managed-property", "property-name"));
              return null;
            }
          }
          // (2) One of the four property types
          else if ("value".equals(nodeName))
          {
            type = ManagedPropertyType.VALUE;
            // An empty value element leaves value null while still marking the type as VALUE.
            value = XmlUtil.getNullifiedAndTrimmedNodeText(child);
          }
          else if ("null-value".equals(nodeName))
          {
            // A null value is treated as a value property
            type = ManagedPropertyType.VALUE;
            // Any text from an earlier value child is kept alongside the flag.
            isNullValue = true;
          }
          else if ("list-entries".equals(nodeName))
          {
            type = ManagedPropertyType.LIST;
          }
          else if ("map-entries".equals(nodeName))
          {
            type = ManagedPropertyType.MAP;
          }
          else if ("property-class".equals(nodeName))
          {
            propertyClass = XmlUtil.getNullifiedAndTrimmedNodeText(child);
          }
          else if ("null-value".equals(nodeName))
          {
            isNullValue = true;
          }
          else if ("value".equals(nodeName))
          {
            value = XmlUtil.getNullifiedAndTrimmedNodeText(node);
          }
        }

    // None of value, null-value, list-entries or map-entries was seen, so there is no kind to
    // build.
    if (type == null)
    {
      LOG.warning("PARSE_UNKNOWN_TYPE", XmlUtil.addLocation(LOG, pc, "managed-property"));
      return null;
    }
    
    ManagedPropertyXmlImpl.Builder builder = 
      new ManagedPropertyXmlImpl.Builder()
            .name(name)
            .type(type)
            .propertyClass(propertyClass)
            .value(value)
            .isNullValue(isNullValue);

    builder.entries(entries).parsingContext(pc);

    // The DOM node goes to the builder only for a mutable parsing context; the setters below edit
    // that node through getNode().
    if (pc.isMutable())
    {
      builder.node(node);
    }

    return builder.build();
  }

  /**
   * Creates the managed property node
   */
  public static Node createManagedPropertyNode(ParsingContext pc, Document document, String propertyName)
  {
    // The new element holds only a property-name child, and the caller must attach it and add a
    // value kind; null means either node could not be created.
    Node managedPropertyNode = XmlUtil.createNode(document, "managed-property");

    if (managedPropertyNode == null)
    {
      return null;
    }

    Node nameNode =
      XmlUtil.createAndInsertNode(pc, managedPropertyNode, "property-name",
                            propertyName);

    if (nameNode == null)
    {
      return null;
    }

    return managedPropertyNode;
  }

  // ================================================================================================
  //
  // Setters
  //
  // ================================================================================================
  
  public boolean setPropertyClass(String propertyClass)
  {
    // Delegates to the inherited helper; unlike the other setters, it does no trimming or blank
    // check of its own.
    return setNodeValue("property-class", propertyClass);
  }
  
  public boolean setPropertyName(String propertyName)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }

    ParsingContext pc = getParsingContext();
    
    // Trimming before the check means a whitespace-only name is rejected with a SEVERE log and
    // leaves the DOM untouched.
    String trimmed = XmlUtil.nullifyAndTrim(propertyName);

    if (trimmed == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NAME_NOT_SPECIFIED");
      return false;
    }

    return XmlUtil.setAddOrRemoveNode(pc, getNode(), "property-name", trimmed);

  }
  
  public boolean setValue(String value)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }

    ParsingContext pc = getParsingContext();

    String trimmed = XmlUtil.nullifyAndTrim(value);

    if (trimmed == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_VALUE_NOT_SPECIFIED");
      return false;
    }

    // Strips the list-entries, map-entries and null-value children first; if a removal fails,
    // false is returned before the value is written, and removals already done stay done.
    if (!changePropertyToType(getNode(), ManagedPropertyType.VALUE, false))
    {
      return false;
    }

    return XmlUtil.setAddOrRemoveNode(pc, getNode(), "value", trimmed);
  }

  public boolean setNullValue(boolean nullValue)
  {
    if (!checkModificationAllowed())
    {
      return false;
    }

    // Passing false changes nothing and reports false; a null value is cleared only by setValue,
    // which removes the null-value child.
    if (nullValue == false)
    {
        return false;
    }

    // Removes any value, list-entries and map-entries children before the null-value marker is
    // inserted.
    if (!changePropertyToType(getNode(), ManagedPropertyType.VALUE, true))
    {
      return false;
    }

    ParsingContext pc = getParsingContext();

    if (XmlUtil.createAndInsertNode(pc, getNode(), "null-value") != null)
    {
      return true;
    }

    return false;
  }

  /**
   * Removes each child whose kind conflicts with desiredType and returns false at the first failed
   * removal. For VALUE, isNullValue decides whether the value or the null-value child goes;
   * children of the wanted kind are kept. For example, with desired LIST and children value plus
   * map-entries, both are removed. A type other than these three removes nothing and returns true.
   */
  public static boolean changePropertyToType(Node propertyNode,
                                             ManagedPropertyType desiredType,
                                             boolean isNullValue)
  {
    Node valueNode = XmlUtil.getChildByName(propertyNode, "value");
    Node nullValueNode = XmlUtil.getChildByName(propertyNode, "null-value");
    Node listEntriesNode = XmlUtil.getChildByName(propertyNode, "list-entries");
    Node mapEntriesNode = XmlUtil.getChildByName(propertyNode, "map-entries");

    if (ManagedPropertyType.VALUE.equals(desiredType))
    {
      if (isNullValue && valueNode != null && 
        !XmlUtil.removeNode(propertyNode, valueNode))
      {
        return false;
      }
      if (!isNullValue && nullValueNode != null && 
        !XmlUtil.removeNode(propertyNode, nullValueNode))
      {
        return false;
      }
      if (listEntriesNode != null && !XmlUtil.removeNode(propertyNode, listEntriesNode))
      {
        return false;
      }

      if (mapEntriesNode != null && !XmlUtil.removeNode(propertyNode, mapEntriesNode))
      {
        return false;
      }
    }
    else if (ManagedPropertyType.LIST.equals(desiredType))
    {
      if (valueNode != null && !XmlUtil.removeNode(propertyNode, valueNode))
      {
        return false;
      }
      if (nullValueNode != null && !XmlUtil.removeNode(propertyNode, nullValueNode))
      {
        return false;
      }

      if (mapEntriesNode != null && !XmlUtil.removeNode(propertyNode, mapEntriesNode))
      {
        return false;
      }
    }
    else if (ManagedPropertyType.MAP.equals(desiredType))
    {
      if (valueNode != null && !XmlUtil.removeNode(propertyNode, valueNode))
      {
        return false;
      }
      if (nullValueNode != null && !XmlUtil.removeNode(propertyNode, nullValueNode))
      {
        return false;
      }

      if (listEntriesNode != null && !XmlUtil.removeNode(propertyNode, listEntriesNode))
      {
        return false;
      }
    }

    return true;
  }

  // ================================================================================================
  //
  // The util methods
  //
  // ================================================================================================

  /**
   * Compares the current managed property with the other managed property
   * @param other the managed property instance to be compared with
   * @return true if the two managed properties are equivalent and false otherwise
   */
  boolean equivalent(ManagedPropertyXmlImpl other)
  {
    // Identity shortcut before comparing field by field.
    if (this == other)
      return true;
    if (other == null)
      return false;

    // Compares the five own fields, then the inherited entries through super.equivalent, so two
    // properties with equal text but different list or map content are not equivalent.
    return equals(mName, other.mName) && 
      equals(mValue, other.mValue) &&
      equals(mType, other.mType) &&
      equals(mIsNullValue, other.mIsNullValue) &&
      equals(mPropertyClass, other.mPropertyClass) &&
      super.equivalent(other);
  }

  // ================================================================================================
  //
  // The builder
  //
  // ================================================================================================

  public static class Builder extends EntriesHolderXmlImpl.Builder
  {
    /**
     * These mirror the outer class's fields and reach the instance only through init.
     */
    private String mName;
    private ManagedPropertyType mType;
    private String mPropertyClass;
    private boolean mIsNullValue;
    private String mValue;

     public Builder name(String name)
    {
      this.mName = name;
      return this;
    }
    
    public Builder type(ManagedPropertyType type)
    {
      this.mType = type;
      return this;
    }
    
    public Builder propertyClass(String propertyClass)
    {
      this.mPropertyClass = propertyClass;
      return this;
    }
    
    public Builder isNullValue(boolean isNullValue)
    {
      this.mIsNullValue = isNullValue;
      return this;
    }
    
    public Builder value(String value)
    {
      this.mValue = value;
      return this;
    }

    @Override
    public ManagedPropertyXmlImpl build()
    {
      // The private constructor leaves every field unset, so init is what makes the object usable.
      ManagedPropertyXmlImpl built = new ManagedPropertyXmlImpl();
      init(built);
      return built;
    }

    // Initializing inherited and own properties
    protected void init(ManagedPropertyXmlImpl built)
    {
      // The superclass part goes first, filling the inherited entries, parsing context and node
      // before the own fields are copied.
      super.init(built);
      built.mName = this.mName;
      built.mType = this.mType;
      built.mPropertyClass = this.mPropertyClass;
      built.mIsNullValue = this.mIsNullValue;
      built.mValue = this.mValue;
    }
  }

  // ================================================================================================
  //
  // Instance variables
  //
  // ================================================================================================

  private String mName;
  /**
   * parse always sets this to VALUE, LIST or MAP, because it rejects a missing type before
   * building.
   */
  private ManagedPropertyType mType;
  private String mPropertyClass;
  private boolean mIsNullValue;
  private String mValue;

  /**
   * A single static logger for the class, used for both parse warnings and setter errors.
   */
  private static final ADFLogger LOG =
    LogUtils.createADFLogger(ManagedPropertyXmlImpl.class);

  /**
   * Private, so instances come only from Builder.build.
   */
  private ManagedPropertyXmlImpl()
  {
  }
}
