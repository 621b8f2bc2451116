/*
 * Turns an outcome element of flow metadata into a model object and, when the parsing context is
 * mutable, lets callers edit that element in place. parse reads the required name, an optional
 * commit or rollback child, one of two mutually exclusive reentry markers and an optional
 * restore-save-point marker, then hands them to the Builder. The Builder copies them onto a fresh
 * instance after the inherited UI info fields. Each setter first checks that modification is
 * allowed, then adds, replaces or removes child elements of the kept node.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.logging.Level;

import oracle.adf.controller.metadata.model.Outcome;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TransactionResolution;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class OutcomeXmlImpl extends UIInfoXmlImpl
  implements Outcome {

  protected OutcomeXmlImpl() {
    super();
  }

  public String getName() {
    return mName;
  }

  public TransactionResolution getTransactionResolution() {
    return mTransaction;
  }

  public boolean isReentryAllowed() {
    return mReentryAllowed;
  }

  public boolean shouldRestoreSavePoint() {
    return mRestoreSavePoint;
  }

  /**
   * Returns null for a null node, for a missing or blank name, or when both reentry markers are
   * present; the last two cases are logged as warnings.
   */
  public static Outcome parse(ParsingContext pc, Node node) {

    if (node == null) {
      return null;
    }

    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);

    Node nameNode = XmlUtil.getChildByName(node, "name");
    String name = XmlUtil.getNullifiedAndTrimmedNodeText(nameNode);
    if (name == null) {
      LOG.warning("PARSE_NULL_VALUE",
                    XmlUtil.addLocation(LOG, pc, "outcome", "name"));
        return null;

    }

    // If both commit and rollback children exist, rollback wins because it is checked second and
    // overwrites the variable; with neither present, the resolution stays null.
    TransactionResolution transaction = null;
    Node transactionNode = XmlUtil.getChildByName(node, TransactionResolution.COMMIT.getName());
    if (transactionNode != null) {
      transaction = TransactionResolution.COMMIT;
    }
    transactionNode = XmlUtil.getChildByName(node, "rollback");
    if (transactionNode != null) {
      transaction = TransactionResolution.ROLLBACK;
    }

    // When both markers are absent the result is false, the same as reentry-not-allowed, so
    // reentry defaults to off.
    boolean reentryAllowed  = XmlUtil.getChildByName(node, "reentry-allowed") != null;
    boolean reentryNotAllowed  = XmlUtil.getChildByName(node, "reentry-not-allowed") != null;
    if (reentryAllowed && reentryNotAllowed) {
      LOG.warning("PARSE_INVALID_VALUE",
                  XmlUtil.addLocation(LOG, pc, "outcome", "reentry"));
      return null;
    }

    boolean restoreSavePoint = XmlUtil.getChildByName(node, "restore-save-point") != null;

    Builder builder = new OutcomeXmlImpl.Builder().name(name).transaction(transaction).reentryAllowed(reentryAllowed).restoreSavePoint(restoreSavePoint);

    builder.uiInfo(uiInfo);
    
    builder.parsingContext(pc);
    // Add node and document if mutable
    if (pc.isMutable()) {
      builder.node(node);
    }
    return builder.build();
  }

  /**
   * Builds an outcome element for the given document with a single name child; returns null if
   * creating either the element or the name child fails.
   */
  protected static Node createOutcomeNode(ParsingContext pc, Document document, String name) {
    
    Node outcomeNode = XmlUtil.createNode(document, "outcome");
    if (outcomeNode == null ) {
      return null;
    }

    if (XmlUtil.createAndInsertNode(pc, outcomeNode, "name", name) == null ) {
      return null;
    }

    return outcomeNode;
  }

  public boolean setName(String name) {
    return setNotNullNodeValue("name", mName, name, LOG, "DTRT_NAME_NOT_SPECIFIED");
  }

  public boolean setTransactionResolution(TransactionResolution transaction) {
    if (!checkModificationAllowed()) {
      return false;
    }

    ParsingContext pc = getParsingContext();
    // The child element name is derived from the cached resolution, so the element that gets
    // removed or replaced is the one recorded at parse time.
    String existingNodeName = mTransaction != null ? mTransaction.getName() : null;
    
    // Null means clear: the existing commit or rollback child is removed if there is one; with
    // nothing to remove, the call returns false.
    if (transaction == null) {
      if (existingNodeName != null) {
        return XmlUtil.removeNodeIfExists(getNode(), existingNodeName);
      }
      return false;
    }
    
    // Requesting the resolution that is already set is logged as severe and rejected, not treated
    // as a no-op.
    if (transaction.equals(mTransaction)) {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_VALUE_ALREADY_SPECIFIED",
                  new Object[] { "outcome", transaction.getName() });
      return false;
    }

    // When switching, for example from commit to rollback, the old child is swapped for a new
    // empty element named after the new resolution, instead of inserting a second one.
    if (existingNodeName != null) {
      Node newNode = XmlUtil.createNode(getDocument(), transaction.getName());
      Node existingNode = XmlUtil.getChildByName(getNode(), existingNodeName);
      return XmlUtil.replaceNode(getNode(), existingNode, newNode);
    }

    if (XmlUtil.createAndInsertNode(pc, getNode(), transaction.getName()) != null) {
      return true;
    } else {
      return false;
    }
  }

   public boolean setReentryAllowed(boolean reentry) {
     if (!checkModificationAllowed()) {
       return false;
     }

     ParsingContext pc = getParsingContext();
     // Example: with a cached false and reentry true, the code looks for reentry-not-allowed,
     // removes it if present, then inserts reentry-allowed. If the marker found already matches
     // the request, a severe log is written and false returned. An outcome parsed with no marker
     // caches false, so nothing is found and the new marker is simply inserted.
     String nodeName = reentry ? "reentry-allowed" : "reentry-not-allowed";
     String existingNodeName = mReentryAllowed ? "reentry-allowed" : "reentry-not-allowed";
    
     Node existingNode = XmlUtil.getChildByName(getNode(), existingNodeName); 
     if (existingNode != null) {
       if (existingNodeName.equals(nodeName)) {
         XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_REENTRY_ALREADY_DEFINED");
         return false;
       }
       else {
         if (!XmlUtil.removeNode(getNode(), existingNode)) {
           return false;
         }
       }
     }
     
     if (XmlUtil.createAndInsertNode(pc, getNode(), nodeName) != null) {
       return true;
     } else {
       return false;
     }
   }

    /**
     * restore-save-point is an empty marker element; the helper compares the cached flag with the
     * requested one to decide whether to add or remove it.
     */
    public boolean setRestoreSavePoint(boolean restore) {
      return addOrRemoveOptionalEmptyNode("restore-save-point", mRestoreSavePoint, restore, LOG,
                                          "DTRT_RESTORE_SAVE_POINT_ALREADY_DEFINED");
    }

  private String mName;
  private TransactionResolution mTransaction;
  private boolean mReentryAllowed;
  private boolean mRestoreSavePoint;

  protected static class Builder
    extends UIInfoXmlImpl.Builder {

    public Builder() {
      super();
    }

    public Builder name(String name) {
      mName = name;
      return this;
    }

    public Builder transaction(TransactionResolution transaction) {
      mTransaction = transaction;
      return this;
    }

    public Builder reentryAllowed(boolean reentryAllowed) {
      mReentryAllowed = reentryAllowed;
      return this;
    }

      public Builder restoreSavePoint(boolean restoreSavePoint) {
        mRestoreSavePoint = restoreSavePoint;
        return this;
      }

    /**
     * Each call creates a new instance from the builder's current values.
     */
    public OutcomeXmlImpl build() {
      OutcomeXmlImpl built = new OutcomeXmlImpl();
      init(built);
      return built;
    }

    /**
     * The superclass init runs first so the inherited UI info and context fields are set before
     * the outcome-specific ones.
     */
    protected void init(OutcomeXmlImpl built) {
      super.init(built);
      built.mName = mName;
      built.mTransaction = mTransaction;
      built.mReentryAllowed = mReentryAllowed;
      built.mRestoreSavePoint = mRestoreSavePoint;
    }

    private String mName;
    private TransactionResolution mTransaction;
    private boolean mReentryAllowed;
    private boolean mRestoreSavePoint;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(OutcomeXmlImpl.class);
}
