/*
 * Holds a DOM node, its owning document, an element name and an id, and can create the node on
 * demand. The nested Builder fills these fields. Builder.node also records the node's owner
 * document, and init falls back to the node's id attribute when no id was given. The dump methods
 * write the whole owning document as XML.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.NodeHolder;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adfinternal.controller.util.diagnostic.Dumpable;
import oracle.dfw.dump.DumpWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

class NodeHolderImpl
  implements NodeHolder, Dumpable {

  protected NodeHolderImpl() {
    super();
  }

  /**
   * Copies the references, so both holders share the same Node and Document.
   */
  protected NodeHolderImpl(NodeHolderImpl node) {
    mNode = node.mNode;
    mDocument = node.mDocument;
    mNodeName = node.mNodeName;
    mId = node.mId;
  }

  protected Document getDocument() {
    return mDocument;
  }

  /**
   * Lazy creation: a holder built with a document and the name "x" but no node creates and inserts
   * an "x" element on the first call and returns the cached node afterwards. If the document or
   * the name is null, it returns null.
   */
  public Node getNode() {
    if ((mNode == null) && (mDocument != null) &&  (mNodeName != null)) {
        String resourceName = mDocument.getDocumentURI(); 
        ParsingContext pc = new ParsingContext(resourceName, null, false);
        mNode = XmlUtil.createAndInsertNode(pc, mDocument, mNodeName);
    }
    return mNode;
  }

  public String getIdAttribute() {
    return mId;
  }

  /**
   * Compares only the id and the node name, never the node's content.
   */
  boolean equivalent(NodeHolderImpl other) {

    if (this == other) {
      return true;
    }

    if (other == null) {
      return false;
    }

    return equals(mId, other.mId) && equals(mNodeName, other.mNodeName);
  }

  /**
   * Null-safe: two nulls are equal, and a null never equals a non-null value.
   */
  protected boolean equals(Object one, Object two) {
    return (one == null ? two == null : one.equals(two));
  }

  public void dump(DumpWriter dw){
    StringBuilder sb = new StringBuilder();
    dump(sb);
    sb.trimToSize();
    dw.dumpln(sb.toString());
  }

  /**
   * Writes "Not Available" when there is no document.
   */
  public void dump(StringBuilder sb) {
    sb.append("Document XML:  (NodeHolderImpl.dump())").append("\n");
    String xml = "Not Available\n";
     
    Document doc = getDocument();
      if (doc != null) {
        xml = XmlUtil.getDocumentAsXml(doc);
      }
    sb.append(xml).append("\n");
    sb.append("\n");
  }

  private Node mNode;
  private Document mDocument;
  private String mNodeName;
  private String mId;

  static class Builder {

    public Builder() {
      super();
    }

    public Builder node(Node node) {
      mNode = node;

      if (node != null) {
        mDocument = node.getOwnerDocument();
      }

      return this;
    }

    public Builder document(Document document) {
      mDocument = document;
      return this;
    }

    public Builder nodeName(String nodeName) {
      mNodeName = nodeName;
      return this;
    }

    public Builder id(String id) {
      mId = id;
      return this;
    }

    public NodeHolderImpl build() {

      NodeHolderImpl built = new NodeHolderImpl();
      init(built);
      return built;
    }

    protected void init(NodeHolderImpl built) {

      built.mNode = mNode;
      built.mDocument = mDocument;
      built.mNodeName = mNodeName;

      // The fallback id is also stored in the builder, so a reused builder keeps it for later
      // builds.
      if ((mId == null) && (mNode != null)) {
        mId = XmlUtil.getAttributeText(mNode, "id");
      }

      built.mId = mId;
    }

    private Node mNode;
    private Document mDocument;
    private String mNodeName;
    private String mId;
  }
}
