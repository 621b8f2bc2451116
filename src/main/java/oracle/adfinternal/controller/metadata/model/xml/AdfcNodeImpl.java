package oracle.adfinternal.controller.metadata.model.xml;

import java.util.Collection;
import java.util.logging.Level;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.model.AdfcNode;
import oracle.adf.controller.metadata.model.NodeHolder;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** Provides common superclass for task-flow-definition and view, both
 *  of which will have an id attribute. */
public class AdfcNodeImpl extends NodeHolderImpl implements AdfcNode {
    /**
     * Shared logger for the SEVERE messages this class writes itself, such as the mutability
     * failure and setChoiceOfEmptyElements errors.
     */
    private static final ADFLogger LOG = LogUtils.createADFLogger(AdfcNodeImpl.class);

    private boolean mPerformIntegrityValidation;
    private ParsingContext mParsingContext;

    protected AdfcNodeImpl() {
        super();
    }

    /**
     * Copy constructor. It shares the source's parsing context rather than cloning it, so both
     * nodes report the same mutability.
     */
    protected AdfcNodeImpl(AdfcNodeImpl node) {
        super(node);

        mPerformIntegrityValidation = node.mPerformIntegrityValidation;
        mParsingContext = node.mParsingContext;
    }

    @Override
    public ParsingContext getParsingContext() {
        return mParsingContext;
    }

    public boolean performIntegrityValidation() {
        return mPerformIntegrityValidation;
    }

    /**
     * Package-private, so only parsers in this package decide whether integrity validation
     * applies.
     */
    void setPerformIntegrityValidation(boolean performIntegrityValidation) {
        mPerformIntegrityValidation = performIntegrityValidation;
    }

    public boolean validate() {
        // Currently no validations are supported. Subclasses
        // may add validations later.
        return true;
    }

    /**
     * Called to determine if an AdfcNode is mutable.
     * @return true if the AdfcNode is mutable and false if is not.
     **/
    protected boolean checkMutable() {
        // The parsing context must be set before any setter runs, or this call throws
        // NullPointerException.
        if (mParsingContext.isMutable()) {
            return true;
        }
        XmlUtil.log(LOG, Level.SEVERE, mParsingContext, "DTRT_RESOURCE_NOT_MUTABLE");
        return false;
    }
    
    /**
     * A blank or whitespace-only id is turned into null before it is written.
     */
    public boolean setIdAttribute(String id) {
        if (!checkModificationAllowed()) {
            return false;
        }
        id = XmlUtil.nullifyAndTrim(id);
        return XmlUtil.setAttributeText(getNode(), "id", id);
    }

    /** This method is called by methods on the public interface that modify
     *  the node.
     * @return true if the node may be modified, otherwise it returns false.
     **/
    protected boolean checkModificationAllowed() {
        return checkMutable();
    }

    /**
     * Blank text becomes null, and a null value removes the child element instead of writing an
     * empty one.
     */
    protected boolean setNodeValue(String nodeName, String value) {
        if (!checkModificationAllowed()) {
            return false;
        }
        ParsingContext pc = getParsingContext();
        return XmlUtil.setAddOrRemoveNode(pc, getNode(), nodeName,
                                          XmlUtil.nullifyAndTrim(value));
    }

    /** Set the value of a child node and write an error message if the text is
     *  equal to the existing value.
     *  @return false if there was a problem, one of:
     *          <ul>
     *            <li>The node may not be modified</li>
     *            <li>The new text is whitespace or null (write SEVERE)</li>
     *            <li>The new text is equal to existing text (write SEVERE)</li>
     *            <li>The existing node could not be modified for some reason</li>
     *          </ul>
     *  @param nodeName       The name of the child node whose value is to be set.
     *  @param oldValue       The old value of the child node.
     *  @param value          The new value of the child node.
     *  @param logger         Logger to use in the event of an error.
     *  @param nullMsg        Resource key for message to use if new value is null.
     **/
    protected boolean setNotNullNodeValue(String nodeName, String oldValue, String value, ADFLogger logger,
                                          String nullMsg) {
        if (!checkModificationAllowed()) {
            return false;
        }
        ParsingContext pc = getParsingContext();
        // Trim before comparing, so "  x " counts as equal to an existing "x" and is rejected as a
        // duplicate.
        value = XmlUtil.nullifyAndTrim(value);
        if (value == null) {
            XmlUtil.log(logger, Level.SEVERE, pc, nullMsg);
            return false;
        }
        if (value.equals(oldValue)) {
            XmlUtil.log(logger, Level.SEVERE, pc, "DTRT_VALUE_ALREADY_SPECIFIED",
                        new Object[] { nodeName, oldValue });
            return false;
        }
        return XmlUtil.setAddOrRemoveNode(pc, getNode(), nodeName, value);
    }

    /** If the two boolean parameters are different, create or remove the node
     *  with the specified name. If they are the same, write the specified message.
     *  @return false if an error occurs or if the boolean parameters are the same, true otherwise.
     **/
    protected boolean addOrRemoveOptionalEmptyNode(String nodeName, boolean oldValue, boolean newValue,
                                                   ADFLogger logger, String alreadySetMsg) {
        if (!checkModificationAllowed()) {
            return false;
        }
        ParsingContext pc = getParsingContext();
        if (oldValue == newValue) {
            XmlUtil.log(logger, Level.SEVERE, pc, alreadySetMsg, oldValue);
            return false;
        } else {
            boolean result = false;
            // true inserts the empty element and false removes it. Only a null from the insert
            // counts as failure.
            if (newValue) {
                if (XmlUtil.createAndInsertNode(pc, getNode(), nodeName) != null) {
                    result = true;
                }
            } else {
                result = XmlUtil.setAddOrRemoveNode(pc, getNode(), nodeName, null);
            }
            return result;
        }
    }

    /** Return a child node created with the specified name and name and value
     *  elements.
     **/
    protected static Node createNameValueNode(ParsingContext pc, Document document,
                                              String nodeName, String name, String value) {
        // The returned node is created from the document but not attached. The caller must insert
        // it.
        Node mappingNode = XmlUtil.createNode(document, nodeName);
        if (mappingNode == null) {
            return null;
        }
        // On any failure the partly built node is dropped and null is returned, so callers never
        // get a mapping that lacks name or value.
        if (XmlUtil.createAndInsertNode(pc, mappingNode, "name", name) ==
            null) {
            return null;
        }
        if (XmlUtil.createAndInsertNode(pc, mappingNode, "value", value) ==
            null) {
            return null;
        }
        return mappingNode;
    }

    /** Add the specified node at the end of this node's child
     *  list. The new node must not be null (or the method fails).
     *  @return true if the node could be added, otherwise - false.
     **/
    public boolean addNodeHolder(NodeHolder nodeHolder, ADFLogger logger,
                                 String nullMsg) {
        if (!checkModificationAllowed()) {
            return false;
        }
        ParsingContext pc = getParsingContext();
        // The message key comes from the caller so each node type can report its own null error.
        if (nodeHolder == null) {
            XmlUtil.log(logger, Level.SEVERE, pc, nullMsg);
            return false;
        } else {
            return XmlUtil.insertNode(pc, getNode(), nodeHolder.getNode());
        }
    }

    /** Add the specified parameter (url-parameter, input-parameter, output-parameter) at the
     *  end of this node's child list. The new parameter must not be null and its name
     *  must not already be defined (or the method fails).
     *  @param paramNames is a Collection of Strings representing the array of
     *         known parameter names.
     *  @param paramName is the name associated with the new parameter.
     *  @param parameter is the parameter to be added.
     *  @param expectedNodeName is the name of the expected node for the parameter.
     *  @param logger is the Logger to use for messages.
     *  @return true if the parameter node could be added, otherwise - false.
     **/
    public boolean addParameter(Collection<String> paramNames, String paramName,
                                NodeHolder parameter,
                                String expectedNodeName, ADFLogger logger) {
        if (!checkModificationAllowed()) {
            return false;
        }
        ParsingContext pc = getParsingContext();
        if (parameter == null) {
            XmlUtil.log(logger, Level.SEVERE, pc, "DTRT_NULL_PARAMETER");
            return false;
        } else if (paramNames != null && paramNames.contains(paramName)) {
            XmlUtil.log(logger, Level.SEVERE, pc, "DTRT_PARAMETER_ALREADY_DEFINED", paramName);
            return false;
        } else {
            Node node = parameter.getNode();
            // A node name that differs from expectedNodeName is only logged at SEVERE. The node is
            // still inserted.
            if (node == null ||
                expectedNodeName.equals(node.getNodeName())) {
                // do nothing
            } else {
                XmlUtil.log(logger, Level.SEVERE, pc,
                            "DTRT_NODE_NAME_NOT_EXPECTED", new Object[] { node.getNodeName(), expectedNodeName });
            }
            return XmlUtil.insertNode(pc, getNode(), node);
        }
    }

    /** Remove the specified parameter (url-parameter, input-parameter
     *  output-parameter). If the parameter is not found, writes a message
     *  and returns false.
     *  @param paramNames is a Collection of Strings representing the array of
     *         known parameter names.
     *  @param paramName is the name associated with the parameter.
     *  @param parameter is the parameter to be removed.
     *  @param logger is the Logger to use for messages.
     **/
    public boolean removeParameter(Collection<String> paramNames, String paramName, NodeHolder parameter,
                                   ADFLogger logger) {
        if (!checkModificationAllowed()) {
            return false;
        }
        ParsingContext pc = getParsingContext();
        if (parameter == null) {
            XmlUtil.log(logger, Level.SEVERE, pc, "DTRT_NULL_PARAMETER");
            return false;
        } else if (paramNames != null && !paramNames.contains(paramName)) {
            XmlUtil.log(logger, Level.SEVERE, pc, "DTRT_PARAMETER_NOT_FOUND", paramName);
            return false;
        } else {
            return XmlUtil.removeNode(getNode(), parameter.getNode());
        }
    }

    /**
     * Writes a reference element holding document and id children. A null id removes the whole
     * reference element.
     */
    protected boolean setTaskFlowIdNode(TaskFlowId id, String refNodeName) {
        if (!checkModificationAllowed()) {
            return false;
        }
        ParsingContext pc = getParsingContext();
        Node parentNode = getNode();
        Node refNode = XmlUtil.getChildByName(getNode(), refNodeName);
        if (id == null) {
            if (refNode != null) {
                return XmlUtil.removeNode(parentNode, refNode);
            }
            // Returns false when there was nothing to remove, even though the tree is already in
            // the requested state.
            return false;
        }
        if (refNode == null) {
            refNode = XmlUtil.createAndInsertNode(pc, parentNode, refNodeName);
            if (refNode == null) {
                return false;
            }
        }

        String documentName = id.getDocumentName();
        // A null document name removes the document child. If this step fails the id child is left
        // untouched.
        if (!XmlUtil.setAddOrRemoveNode(pc, refNode, "document",
                                        documentName)) {
            return false;
        }

        String taskFlowId = id.getLocalTaskFlowId();
        return XmlUtil.setAddOrRemoveNode(pc, refNode, "id", taskFlowId);
    }

    /** If the children of the specified parent node are all just named elements
     *  with no attributes or values, then this method ensures that the only child
     *  of the parent node is one of those child elements, and that it's name is
     *  set to <code>newNodeName</code> (by removing the old child and creating
     *  a new one).
     *  @param parentNodeName The name of the parent node.
     *  @param newNodeName the name to set as the only child of the parent node, or null
     *         to remove the parent node when the choice is optional.
     *  @param oldNodeName the name of the current node, which if non-null must be a
     *         child of the parent node.
     *  @param choiceOptional Set true if parent node can be removed.
     *  @param nullMsg The resource key to use if showing a message if <code>newNodeName</code>
     *         is null and the choice must exist.
     **/
    public boolean setChoiceOfEmptyElements(String parentNodeName, String newNodeName,
                                            String oldNodeName, boolean choiceOptional,
                                            String nullMsg) {
        if (!checkModificationAllowed()) {
            return false;
        }
        ParsingContext pc = getParsingContext();
        if (newNodeName == null) {
            if (choiceOptional) {
                // When the choice is optional, a null name removes the parent element and all of
                // its choices.
                return XmlUtil.removeNodeIfExists(getNode(), parentNodeName);
            } else {
                // Uses this class's logger, not one supplied by the subclass.
                XmlUtil.log(LOG, Level.SEVERE, pc, nullMsg);
                return false;
            }
        }
        if (newNodeName.equals(oldNodeName)) {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_VALUE_ALREADY_SPECIFIED",
                        new Object[] { parentNodeName, oldNodeName });
            return false;
        }
        // The parent is created on demand. A newly created parent has no old choice to remove.
        Node parentNode = XmlUtil.getChildByName(getNode(), parentNodeName);
        if (parentNode == null) {
            parentNode = XmlUtil.createAndInsertNode(pc, getNode(), parentNodeName);
            if (parentNode == null) {
                return false;
            }
        } else {
            if (oldNodeName != null) {
                // Remove the old node. If the node was not removed,
                // fail.
                if (!XmlUtil.removeNodeIfExists(parentNode, oldNodeName)) {
                    return false;
                }
            }
        }
        if (XmlUtil.createAndInsertNode(pc, parentNode, newNodeName) != null) {
            return true;
        }

        return false;
    }

    /** Called by subclasses to determine if this node is identical to another.
     * @param other The node to be compared with this node.
     * @param checkContentOnly If true, compares the task flow id and mutability of the
     * parsing contexts; otherwise compares the integrity validation flag and calls
     * super.equivalent().
     **/
    boolean equivalent(AdfcNodeImpl other, boolean checkContentOnly) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        }
        boolean result = true;
        if (!checkContentOnly) {
            result = equals(mPerformIntegrityValidation, other.mPerformIntegrityValidation) && super.equivalent(other);
            if (!result) {
                return false;
            }
        }

        if (mParsingContext != null) {
            if (checkContentOnly) {
                result = other.mParsingContext != null &&
                         equals(mParsingContext.getTaskFlowId(), other.mParsingContext.getTaskFlowId()) &&
                         equals(mParsingContext.isMutable(), other.mParsingContext.isMutable());
            }
        } else if (other.mParsingContext != null) {
            result = false;
        }

        return result;
    }

    /**
     * Builders fill fields in init and then call super.init. Subclass builders override build to
     * create their own type and call this init chain.
     */
    protected static class Builder extends NodeHolderImpl.Builder {

        private boolean mPerformIntegrityValidation;
        private ParsingContext mParsingContext;

        public Builder() {
            super();
        }

        public Builder performIntegrityValidation(boolean performIntegrityValidation) {
            mPerformIntegrityValidation = performIntegrityValidation;
            return this;
        }

        public Builder parsingContext(ParsingContext parsingContext) {
            mParsingContext = parsingContext;
            return this;
        }


        @Override
        public AdfcNodeImpl build() {
            // Creates a plain AdfcNodeImpl. Subclass builders must override build to return their
            // own type.
            AdfcNodeImpl built = new AdfcNodeImpl();
            init(built);
            return built;
        }

        protected void init(AdfcNodeImpl built) {
            super.init(built);

            built.mPerformIntegrityValidation = mPerformIntegrityValidation;
            built.mParsingContext = mParsingContext;
        }
    }
}
