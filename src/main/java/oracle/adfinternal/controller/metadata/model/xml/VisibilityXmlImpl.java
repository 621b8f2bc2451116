/*
 * Turns a visibility element of the controller XML into a Visibility object and, when the parsing
 * context is mutable, keeps a link to that DOM node so later edits write back to it. The static
 * parse method reads the child elements into local values and hands them to the nested Builder,
 * which creates the instance and copies the values in after the superclass init.
 * setInvokeUrlAllowed changes the URL-invoke setting by removing, inserting or replacing one child
 * element, and updates the field only when that DOM change succeeds. createVisibilityNode builds a
 * new visibility element for callers adding one from scratch.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.logging.Level;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.Visibility;
import oracle.adf.controller.metadata.model.VisibilityType;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the Visibility ActivityMetadata interface over its XML
 * form
 *
 * @see Visibility
 */
public final class VisibilityXmlImpl
       extends AdfcNodeImpl
       implements Visibility
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(
                                           VisibilityXmlImpl.class);

  /**
   * Starts as UNSET so an element with no URL-invoke child reports UNSET rather than null.
   */
  private VisibilityType mInvokeUrlAllowed =  VisibilityType.UNSET;
  private boolean mRemotelyInvocable;

  protected VisibilityXmlImpl()
  {
    super();
  }

  public VisibilityType invokeUrlAllowed()
  {
    return mInvokeUrlAllowed;
  }

  public boolean isRemotelyInvocable()
  {
    return mRemotelyInvocable;
  }

  /**
   * Parsing method for visibility configuration.  Parses a visibility element.
   */
  public static Visibility parse(ParsingContext pc, Node node)
  {
    if (node == null)
      return null;

    NodeList kids = node.getChildNodes();
    // A childless element still yields an object, with UNSET and remote invocation false from the
    // Builder defaults; an element holding only whitespace text skips this warning but reaches the
    // same values through the loop.
    if (kids == null || kids.getLength() == 0)
    {
      LOG.warning("PARSE_EMPTY_ELEMENT", 
                      XmlUtil.addLocation(LOG, pc, XmlTokens.VISIBILITY));
      Builder builder = new Builder().visibilityType(
                                               VisibilityType.UNSET);
      builder.parsingContext(pc);
      // The DOM node is kept only when the context allows editing, so setInvokeUrlAllowed has a
      // node to change.
      if (pc.isMutable())
      {
        builder.node(node);
      }
      return builder.build();
    }

    int nodeCount = kids.getLength();
    VisibilityType urlInvoke = VisibilityType.UNSET;
    boolean remotelyInvocable = false;

    for (int i=0; i < nodeCount; i++)
    {
      Node kid = kids.item(i);
      if (kid.getNodeType() == Node.ELEMENT_NODE)
      {
        String name = kid.getNodeName();
        // Each match overwrites urlInvoke, so if both the allowed and the disallowed child appear,
        // whichever comes later in document order wins.
        if (name.equals(XmlTokens.URL_INVOKE_ALLOWED))
          urlInvoke = VisibilityType.ALLOWED;
        else if (name.equals(XmlTokens.URL_INVOKE_DISALLOWED))
          urlInvoke = VisibilityType.DISALLOWED;
        else if (name.equals(XmlTokens.REMOTE_INVOCABLE))
          remotelyInvocable = true;
      }
    }
    
    Builder builder = new Builder().visibilityType(urlInvoke)
                                   .remotelyInvocable(remotelyInvocable);
    builder.parsingContext(pc);
    if (pc.isMutable())
    {
      builder.node(node);
    }
    return builder.build();
  }

  public boolean setInvokeUrlAllowed(VisibilityType type)
  {
    // Returns false with neither the field nor the DOM changed when checkModificationAllowed
    // fails.
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();                 
    String existingNodeName = mInvokeUrlAllowed.getName();
    Node existingNode = 
      XmlUtil.getChildByName(getNode(), existingNodeName); 

    // Null is treated like UNSET, and clearing succeeds only if a child named after the current
    // setting exists and is removed; for example, clearing when the setting is already UNSET with
    // no such child returns false.
    if (type == null || type.equals(VisibilityType.UNSET))
    {
      if (existingNode != null && XmlUtil.removeNode(getNode(), existingNode))
      {
        mInvokeUrlAllowed = VisibilityType.UNSET;
        return true;
      }
      else
        return false;
    }

    // Setting the value it already holds is logged as an error and rejected.
    if (type.equals(mInvokeUrlAllowed))
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_VALUE_ALREADY_SPECIFIED", 
                  new Object[] { XmlTokens.VISIBILITY, existingNodeName }); 
      return false;
    }

    if (existingNode == null)
    {
      if (XmlUtil.createAndInsertNode(pc, getNode(), 
                                      type.getName()) == null)
      {
        return false;
      }
      else
      {
        mInvokeUrlAllowed = type;
        return true;
      }
    }
    else
    {
      Node newTypeNode = XmlUtil.createNode(getDocument(), type.getName()); 
      // The field changes only after the replacement succeeds, keeping it in step with the DOM.
      if (!XmlUtil.replaceNode(getNode(), existingNode, newTypeNode))
        return false;
      mInvokeUrlAllowed = type;
      return true;
    }
  }

  protected static Node createVisibilityNode(ParsingContext pc, 
                                             Document document, 
                                             VisibilityType type)
  {
    Node visibilityNode = XmlUtil.createNode(document, XmlTokens.VISIBILITY);
    if (visibilityNode == null)
      return null;

    // For UNSET the new element is returned with no children.
    if (!type.equals(VisibilityType.UNSET))
    {
      if (XmlUtil.createAndInsertNode(pc, visibilityNode, 
                                  type.getName()) == null)
      {
        return null;
      }
    }
    return visibilityNode;
  }

  /* The builder object allows for more flexibility during the construction
   * of the VisibilityXmlImpl object
   */
  protected static class Builder
    extends AdfcNodeImpl.Builder
  {
    private VisibilityType mInvokeUrlAllowed = VisibilityType.UNSET;
    private boolean mRemotelyInvocable;

    public Builder() { }
    
    public Builder visibilityType(VisibilityType type)
    {
      mInvokeUrlAllowed = type;
      return this;
    }

    public Builder remotelyInvocable(boolean remotelyInvocable)
    {
      mRemotelyInvocable = remotelyInvocable;
      return this;
    }
    
    public VisibilityXmlImpl build()
    {
      VisibilityXmlImpl built = new VisibilityXmlImpl();
      // The superclass init runs before the visibility fields are copied in.
      init(built);
      return built;
    }

    protected void init(VisibilityXmlImpl built)
    {
      super.init(built);
      built.mInvokeUrlAllowed = mInvokeUrlAllowed;
      built.mRemotelyInvocable = mRemotelyInvocable;      
    }
  }
}
