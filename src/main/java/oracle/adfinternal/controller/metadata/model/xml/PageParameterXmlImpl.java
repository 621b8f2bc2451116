/*
 * Parses an input-page-parameter DOM element into a page parameter that carries a from-value and a
 * to-value, and can create such an element for a new parameter. parse looks for both values among
 * the element's children and gives up with a warning unless it finds both. It then passes the
 * values, the inherited UI info and the parsing context to the nested Builder, which creates the
 * object and fills its fields through init. The DOM node is attached only when the parsing context
 * is mutable.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.PageParameter;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PageParameterXmlImpl
  extends UIInfoXmlImpl
  implements PageParameter
{
  @Override
  public String getFromValue() { return mFromValue; }

  @Override
  public String getToValue() { return mToValue; }
  
  
  protected PageParameterXmlImpl()
  {
    super();
  }
  
  public static PageParameter parse(ParsingContext pc, Node node)
  {
    NodeList kids = node.getChildNodes();
    int count = kids.getLength();
    String fromValue = null;
    String toValue = null;
    
    // Only direct element children are checked, so text, comments and deeper descendants are
    // ignored; if a tag appears twice, the later one wins.
    for (int i = 0; i < count; i++)
    {
      Node kid = kids.item(i);
      
      if (kid.getNodeType() == Node.ELEMENT_NODE)
      {
        String name = kid.getNodeName();

        if (name.equals("from-value"))
        {
          fromValue = XmlUtil.getNullifiedAndTrimmedNodeText(kid);
        }
        else if (name.equals("to-value"))
        {
          toValue = XmlUtil.getNullifiedAndTrimmedNodeText(kid);
        }
      }
    }    
    
    // If either child is missing, or the helper returns null for it, a warning naming both tags
    // and the enclosing element is logged and the whole parameter is dropped, so callers must
    // expect null.
    if ((fromValue == null) || (toValue == null))
    {
      LOG.warning("MUST_SPECIFY_OR", 
                  XmlUtil.addLocation(LOG, pc, "from-value", "to-value", 
                                      "input-page-parameter"));
      return null;
    }
    
    final UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);
    PageParameterXmlImpl.Builder builder =
      new PageParameterXmlImpl.Builder().fromValue(fromValue).toValue(toValue);
    builder.uiInfo(uiInfo).parsingContext(pc);
    // For a context that is not mutable, parse does not attach the node to the builder.
    if (pc.isMutable())
    {
      builder.node(node);
    }
    
    return builder.build();
  }
  
  protected static Node createPageInputParameterNode(ParsingContext pc, 
                                                     Document document,
                                                     String fromValue,
                                                     String toValue)
  {
    Node paramNode =  XmlUtil.createNode(document, "input-page-parameter");

    if (paramNode == null)
      return null;
 
    // If from-value is inserted but to-value then fails, the element already holds a from-value
    // child and is still discarded with a null result.
    if ((XmlUtil.createAndInsertNode(pc, paramNode, 
                                     "from-value",
                                     fromValue) == null) ||
        (XmlUtil.createAndInsertNode(pc, paramNode, 
                                     "to-value",
                                     toValue) == null))
      return null;

    return paramNode;
  }


  public boolean setFromValue(String fromValue) 
  {
    // Both setters pass the same message key, which covers a missing from-value or to-value.
    return setNotNullNodeValue("from-value", mFromValue, fromValue, LOG, 
                               "DTRT_TO_FROM_VALUE_NOT_SPECIFIED");
  }

  public boolean setToValue(String toValue) 
  {
    return setNotNullNodeValue("to-value", mToValue, toValue, LOG, 
                               "DTRT_TO_FROM_VALUE_NOT_SPECIFIED");
  }
  

  /**
   * Same instance gives true and null gives false; otherwise both values must match through the
   * equals helper, and the inherited UI info must also be equivalent.
   */
  boolean equivalent(PageParameterXmlImpl other)
  {
    if (this == other)
    {
      return true;
    }
    if(other == null)
    {
      return false;
    }    
    return    equals(mFromValue, other.mFromValue) 
           && equals(mToValue, other.mToValue)
           && super.equivalent(other);
  }
    
  
  protected static class Builder 
    extends UIInfoXmlImpl.Builder
  {
    private String mToValue;
    private String mFromValue;
    
    public Builder()
    {
      super();
    }
    
    public Builder toValue(String toValue)
    {
      mToValue = toValue;
      return this;
    }
    
    public Builder fromValue(String fromValue)
    {
      mFromValue = fromValue;
      return this;
    }

    @Override
    public PageParameterXmlImpl build()
    {
      PageParameterXmlImpl built = new PageParameterXmlImpl();
      init(built);
      return built;
    }
    
    /**
     * super.init runs first so the inherited state is filled before the two values are copied in.
     */
    protected void init(PageParameterXmlImpl built)
    {
      super.init(built);
      built.mToValue = mToValue;
      built.mFromValue = mFromValue;
    }
  }
 
  /**
   * Written only by Builder.init; after construction the setters go through setNotNullNodeValue
   * instead.
   */
  private String mToValue;
  private String mFromValue;
  
  private static final ADFLogger LOG = LogUtils.createADFLogger(PageParameterXmlImpl.class);
}
