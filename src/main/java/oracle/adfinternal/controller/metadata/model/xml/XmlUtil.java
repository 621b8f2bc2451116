package oracle.adfinternal.controller.metadata.model.xml;

import java.io.StringWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ParsingException;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.bali.xml.dom.position.DomPosition;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers of the XML metadata classes: reading element text and
 * attributes, finding children, changing the DOM of a mutable document,
 * serialising nodes, and logging with the location of the parsed document.
 * <p>
 * Elements are found by their node name, as the parsers compare them.
 */
public final class XmlUtil
{
  private XmlUtil()
  {
  }

  // --------------------------------------------------------------------------
  // Document location and logging

  /**
   * Returns log parameters followed by the location of the document being
   * parsed.
   * @param logger the logger that will write the parameters
   * @param pc the parsing context, possibly null
   * @param params the parameters of the log message, possibly none
   * @return the parameters with the location appended
   */
  public static Object[] addLocation(ADFLogger logger, ParsingContext pc, String... params)
  {
    int count = (params == null) ? 0 : params.length;
    // The location always goes last. With two params the result has three elements, and the
    // message refers to the location as the parameter at index 2.
    Object[] result = new Object[count + 1];
    if (count > 0)
      System.arraycopy(params, 0, result, 0, count);
    result[count] = getLocation(logger, pc);
    return result;
  }

  /**
   * Describes the location of the document being parsed: the document name,
   * the task flow being parsed, if any, and the file or URL it was read from
   * when that is known and differs from the name.
   * @param logger the logger that will write the text
   * @param pc the parsing context, possibly null
   * @return the description, never null
   */
  public static String getLocation(ADFLogger logger, ParsingContext pc)
  {
    if (pc == null)
      return UNKNOWN_DOCUMENT;

    String documentName = pc.getDocumentName();
    StringBuilder sb = new StringBuilder((documentName == null) ? UNKNOWN_DOCUMENT : documentName);

    TaskFlowId taskFlowId = pc.getTaskFlowId();
    if (taskFlowId != null)
      sb.append('#').append(taskFlowId.getLocalTaskFlowId());

    String location = pc.getLocation();
    // The file or URL is left out when it equals the name, so it is not printed twice.
    if (location != null && !location.equals(documentName))
      sb.append(" (").append(location).append(')');

    return sb.toString();
  }

  /**
   * Logs a message with the location of the document appended to its
   * parameters.
   * @param logger the logger; XmlUtil's own logger is used when null
   * @param level the level of the message
   * @param pc the parsing context, possibly null
   * @param key the message key
   * @param params the message parameters, possibly none
   */
  public static void log(ADFLogger logger, Level level, ParsingContext pc, String key, Object... params)
  {
    ADFLogger log = (logger != null) ? logger : LOG;
    // Checked first so that the location text is only built for messages that are written.
    if (!log.isLoggable(level))
      return;

    int count = (params == null) ? 0 : params.length;
    Object[] all = new Object[count + 1];
    if (count > 0)
      System.arraycopy(params, 0, all, 0, count);
    all[count] = getLocation(log, pc);
    log.log(level, key, all);
  }

  /**
   * Creates a parsing exception and logs it with the location of the document.
   * @param pc the parsing context, possibly null
   * @param key the key of the exception message
   * @param cause the cause, possibly null
   * @param params the parameters of the exception message
   * @return the exception, for the caller to throw
   */
  public static ParsingException createAndLogParsingException(ParsingContext pc, ExceptionKey key,
                                                              Throwable cause, Object... params)
  {
    ParsingException ex = new ParsingException(key, cause, params);
    // Logged here at severe level, whether or not the caller throws the returned exception.
    LOG.severe(ex.getMessage() + " " + getLocation(LOG, pc), cause);
    return ex;
  }

  // --------------------------------------------------------------------------
  // Reading

  /**
   * @param text a text, possibly null
   * @return the text without leading and trailing white space, or null when
   *         that leaves nothing
   */
  public static String nullifyAndTrim(String text)
  {
    if (text == null)
      return null;
    String trimmed = text.trim();
    // Blank and missing text both come back as null, so callers test a single case.
    return (trimmed.length() == 0) ? null : trimmed;
  }

  /**
   * @param node a node, possibly null
   * @return the trimmed text content of the node, or null when the node is
   *         null or has no text
   */
  public static String getNullifiedAndTrimmedNodeText(Node node)
  {
    if (node == null)
      return null;
    return nullifyAndTrim(node.getTextContent());
  }

  /**
   * @param node an element, possibly null
   * @param name the attribute name
   * @return the trimmed attribute value, or null when the node is null or not
   *         an element, or the attribute is missing or blank
   */
  public static String getAttributeText(Node node, String name)
  {
    if (!(node instanceof Element))
      return null;
    Element element = (Element)node;
    // A missing attribute and a blank one both give null.
    if (!element.hasAttribute(name))
      return null;
    return nullifyAndTrim(element.getAttribute(name));
  }

  /**
   * Sets or removes an attribute.
   * @param node the element
   * @param name the attribute name
   * @param value the new value, or null to remove the attribute
   * @return whether the attribute was set or removed
   */
  public static boolean setAttributeText(Node node, String name, String value)
  {
    if (!(node instanceof Element))
    {
      LOG.severe("DTRT_NOT_AN_ELEMENT", name);
      return false;
    }
    Element element = (Element)node;
    try
    {
      if (value == null)
        element.removeAttribute(name);
      else
        element.setAttribute(name, value);
      return true;
    }
    catch (DOMException e)
    {
      LOG.severe("DTRT_DOM_CHANGE_FAILED", e);
      return false;
    }
  }

  /**
   * @param parent a node, possibly null
   * @param name an element name
   * @return the first child element of that name, or null
   */
  public static Node getChildByName(Node parent, String name)
  {
    if (parent == null)
      return null;
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
    {
      // getNodeName is the qualified name, so a prefixed element such as x:step does not match
      // step.
      if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
        return child;
    }
    return null;
  }

  /**
   * @param parent a node, possibly null
   * @param name an element name
   * @return the child elements of that name in document order; empty when
   *         there are none
   */
  public static List<Node> getChildrenByName(Node parent, String name)
  {
    if (parent == null)
      return Collections.emptyList();
    List<Node> result = new ArrayList<Node>();
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
        result.add(child);
    }
    return result;
  }

  /**
   * @param parent a node, possibly null
   * @return the child elements in document order; empty when there are none
   */
  public static List<Element> getChildElements(Node parent)
  {
    if (parent == null)
      return Collections.emptyList();
    List<Element> result = new ArrayList<Element>();
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
        result.add((Element)child);
    }
    return result;
  }

  // --------------------------------------------------------------------------
  // Changing the DOM

  /**
   * Creates an element that is not yet part of the tree. It gets the
   * namespace of the document element, so that it belongs to the same
   * vocabulary as the rest of the document.
   * @param document the owner document, possibly null
   * @param name the element name
   * @return the new element, or null when there is no document
   */
  public static Node createNode(Document document, String name)
  {
    if (document == null)
      return null;
    Element root = document.getDocumentElement();
    // Without a document element, or with one in no namespace, the element is created without a
    // namespace.
    String namespace = (root == null) ? null : root.getNamespaceURI();
    try
    {
      if (namespace != null)
        return document.createElementNS(namespace, name);
      return document.createElement(name);
    }
    catch (DOMException e)
    {
      LOG.severe("DTRT_DOM_CHANGE_FAILED", e);
      return null;
    }
  }

  /**
   * Creates an empty element and appends it to a parent. When the parent is
   * a document that already has its document element, the new element is
   * only created, and the caller inserts it where it belongs.
   * @param pc the parsing context, for messages
   * @param parent the parent element or document
   * @param name the element name
   * @return the new element, or null when it could not be created or inserted
   */
  public static Node createAndInsertNode(ParsingContext pc, Node parent, String name)
  {
    if (parent == null)
    {
      log(LOG, Level.SEVERE, pc, "DTRT_NULL_PARENT_NODE", name);
      return null;
    }
    Node node = createNode(getOwnerDocument(parent), name);
    if (node == null)
      return null;
    // A document holds only one document element, and appending a second throws a DOMException, so
    // the new element is returned unattached.
    if (parent instanceof Document && ((Document)parent).getDocumentElement() != null)
      return node;
    return insertNode(pc, parent, node) ? node : null;
  }

  /**
   * Creates an element holding a text and appends it to a parent.
   * @param pc the parsing context, for messages
   * @param parent the parent element or document
   * @param name the element name
   * @param text the text of the element; when it is null or blank no element
   *             is created
   * @return the new element, or null when there is no text or the element
   *         could not be created or inserted
   */
  public static Node createAndInsertNode(ParsingContext pc, Node parent, String name, String text)
  {
    if (nullifyAndTrim(text) == null)
      return null;
    if (parent == null)
    {
      log(LOG, Level.SEVERE, pc, "DTRT_NULL_PARENT_NODE", name);
      return null;
    }
    Node node = createNode(getOwnerDocument(parent), name);
    if (node == null)
      return null;
    // The text is stored as given; only the check above trims it.
    node.setTextContent(text);
    if (parent instanceof Document && ((Document)parent).getDocumentElement() != null)
      return node;
    return insertNode(pc, parent, node) ? node : null;
  }

  /**
   * Appends a node to the children of a parent.
   * @param pc the parsing context, for messages
   * @param parent the parent
   * @param child the node to insert; a node of another document is adopted
   * @return whether the node was inserted
   */
  public static boolean insertNode(ParsingContext pc, Node parent, Node child)
  {
    return insertNode(pc, parent, child, null);
  }

  /**
   * Inserts a node among the children of a parent.
   * @param pc the parsing context, for messages
   * @param parent the parent
   * @param child the node to insert; a node of another document is adopted
   * @param position where to insert the node, or null for after the last
   *                 child; its container must be the parent
   * @return whether the node was inserted
   */
  public static boolean insertNode(ParsingContext pc, Node parent, Node child, DomPosition position)
  {
    if (parent == null || child == null)
    {
      log(LOG, Level.SEVERE, pc, (parent == null) ? "DTRT_NULL_PARENT_NODE" : "DTRT_NULL_CHILD_NODE");
      return false;
    }
    // The position must lie inside the parent, otherwise the node would be inserted under another
    // node.
    if (position != null && position.getContainer() != parent)
    {
      log(LOG, Level.SEVERE, pc, "DTRT_POSITION_NOT_IN_PARENT", parent.getNodeName());
      return false;
    }

    try
    {
      Document document = getOwnerDocument(parent);
      // A node of another document cannot be inserted as it is; appending it throws
      // WRONG_DOCUMENT_ERR, so it is adopted, which moves it out of its own document.
      if (document != null && child.getOwnerDocument() != document)
      {
        Node adopted = document.adoptNode(child);
        // adoptNode returns null for nodes it cannot adopt; then a deep copy is inserted and the
        // given node stays where it was.
        child = (adopted != null) ? adopted : document.importNode(child, true);
      }

      if (position != null)
        position.insert(child);
      else
        parent.appendChild(child);
      return true;
    }
    catch (DOMException e)
    {
      log(LOG, Level.SEVERE, pc, "DTRT_DOM_CHANGE_FAILED", e.getMessage());
      return false;
    }
  }

  /**
   * Removes a child node.
   * @param parent the parent
   * @param child the child to remove
   * @return whether the child was removed; false when it is not a child of the
   *         parent
   */
  public static boolean removeNode(Node parent, Node child)
  {
    // Checked before removeChild so that a node that is not a child gives false rather than a
    // DOMException.
    if (parent == null || child == null || child.getParentNode() != parent)
      return false;
    try
    {
      parent.removeChild(child);
      return true;
    }
    catch (DOMException e)
    {
      LOG.severe("DTRT_DOM_CHANGE_FAILED", e);
      return false;
    }
  }

  /**
   * Removes the child elements of a name, if there are any.
   * @param parent the parent
   * @param childName the element name
   * @return true when no such child remains; false when the parent is null or
   *         a child could not be removed
   */
  public static boolean removeNodeIfExists(Node parent, String childName)
  {
    if (parent == null)
      return false;
    // The list is built before the loop, so removing children does not skip any. On a failure the
    // loop stops, and the children removed before it stay removed.
    for (Node child : getChildrenByName(parent, childName))
    {
      if (!removeNode(parent, child))
        return false;
    }
    return true;
  }

  /**
   * Puts a node in the place of another.
   * @param parent the parent
   * @param oldChild the child to replace; when null, the new node is appended
   * @param newChild the new node; a node of another document is adopted
   * @return whether the new node is in place
   */
  public static boolean replaceNode(Node parent, Node oldChild, Node newChild)
  {
    if (parent == null || newChild == null)
      return false;
    if (oldChild == null)
      return insertNode(null, parent, newChild);
    if (oldChild == newChild)
      return true;
    // The old child must belong to the parent, otherwise replaceChild would throw.
    if (oldChild.getParentNode() != parent)
      return false;
    try
    {
      Document document = getOwnerDocument(parent);
      if (document != null && newChild.getOwnerDocument() != document)
      {
        Node adopted = document.adoptNode(newChild);
        newChild = (adopted != null) ? adopted : document.importNode(newChild, true);
      }
      parent.replaceChild(newChild, oldChild);
      return true;
    }
    catch (DOMException e)
    {
      LOG.severe("DTRT_DOM_CHANGE_FAILED", e);
      return false;
    }
  }

  /**
   * Sets the text of a child element: changes the first child of that name,
   * creates one when there is none, or removes the children of that name
   * when the text is null.
   * @param pc the parsing context, for messages
   * @param parent the parent
   * @param childName the element name
   * @param text the text, or null to remove the child
   * @return whether the DOM now holds the requested state
   */
  public static boolean setAddOrRemoveNode(ParsingContext pc, Node parent, String childName, String text)
  {
    if (parent == null)
    {
      log(LOG, Level.SEVERE, pc, "DTRT_NULL_PARENT_NODE", childName);
      return false;
    }
    // Null removes every child of that name. Blank text is passed on; when there is no child it
    // creates nothing and returns false.
    if (text == null)
      return removeNodeIfExists(parent, childName);

    // Only the first child of that name is changed; later ones keep their text.
    Node child = getChildByName(parent, childName);
    if (child == null)
      return createAndInsertNode(pc, parent, childName, text) != null;

    try
    {
      // setTextContent replaces all content of the child, nested elements included, with one text
      // node.
      child.setTextContent(text);
      return true;
    }
    catch (DOMException e)
    {
      log(LOG, Level.SEVERE, pc, "DTRT_DOM_CHANGE_FAILED", e.getMessage());
      return false;
    }
  }

  // --------------------------------------------------------------------------
  // Serialising

  /**
   * @param node a node, possibly null
   * @return the XML text of the node without an XML declaration, or null when
   *         the node is null or cannot be serialised
   */
  public static String getNodeAsXml(Node node)
  {
    if (node == null)
      return null;
    return serialize(node, true);
  }

  /**
   * @param document a document, possibly null
   * @return the XML text of the document, or null when the document is null or
   *         cannot be serialised
   */
  public static String getDocumentAsXml(Document document)
  {
    if (document == null)
      return null;
    return serialize(document, false);
  }

  /**
   * A new factory and transformer are built on every call; transformers are not thread-safe, so
   * none is shared.
   */
  private static String serialize(Node node, boolean omitDeclaration)
  {
    try
    {
      TransformerFactory factory = TransformerFactory.newInstance();
      // Secure processing is required. A factory that does not support it throws
      // TransformerConfigurationException, which is a TransformerException, so the result is null.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      Transformer transformer = factory.newTransformer();
      // Serialising a single node omits the declaration so the text can be embedded in other XML;
      // a whole document keeps it.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
      // The declaration names UTF-8 although the result is a Java String; whoever writes the
      // string out must use that encoding to match it.
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(node), new StreamResult(writer));
      return writer.toString();
    }
    catch (TransformerException e)
    {
      LOG.warning("XML_SERIALIZATION_FAILED", e);
      return null;
    }
  }

  private static Document getOwnerDocument(Node node)
  {
    // getOwnerDocument returns null for a Document, so a document is treated as its own owner
    // here. The node must not be null.
    return (node instanceof Document) ? (Document)node : node.getOwnerDocument();
  }

  /**
   * Shown in place of the document name when there is no parsing context or no name.
   */
  private static final String UNKNOWN_DOCUMENT = "<unknown document>";

  private static final ADFLogger LOG = LogUtils.createADFLogger(XmlUtil.class);
}
