/*
 * Reads a control-flow-case element into a value object. For mutable contexts it also keeps the
 * element, so that the setters can rewrite its children. parse trims the from-outcome, from-action
 * and if texts, and a missing or blank element gives null. It requires a to-activity-id that forms
 * a valid ActivityId within the context's task flow, and it reads transition only for mobile
 * contexts. Everything then passes through the Builder, whose init copies each field after the
 * superclass fields. The setters write to the DOM node through the inherited helpers and leave the
 * parsed fields unchanged.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.ControlFlowCase;
import oracle.adf.controller.metadata.model.ControlFlowCaseMobile;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TransitionType;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** This class is for the XML implementation.

    <p>
    This class represents the control-flow-case tag. The set of data in this
    tag consists of a from-outcome, a from-action, a guard condition (if),
    a target activity id and, for mobile task flows, a transition.
    <p>
    The below table lists the data in this XML structure:
    <p>
    NODE DATA<br>
    ---------<br>
    <b>xml node:</b> control-flow-case<br>
    </p>
 **/
public final class ControlFlowCaseXmlImpl extends UIInfoXmlImpl implements ControlFlowCase, ControlFlowCaseMobile {
    private static final ADFLogger       LOG = LogUtils.createADFLogger(ControlFlowCaseXmlImpl.class);

    private String                       mOutcome;
    private String                       mFromAction;
    private ActivityId                   mTargetActivityId;
    private String                       mGuardCondition;
    private TransitionType               mTransition;

    protected ControlFlowCaseXmlImpl() {
    }

    public String getFromOutcome() {
            return mOutcome;
    }
    
    public String getFromAction() {
        return mFromAction;
    }

    public ActivityId getTargetActivityId() {
        return mTargetActivityId;
    }

    public String getGuardCondition() {
        return mGuardCondition;
    }

    public TransitionType getTransition() {
        return mTransition;
    }

    public static ControlFlowCase parse(ParsingContext pc, Node node) {
        UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);
        String outcome = null;
        Node outcomeNode = XmlUtil.getChildByName(node, "from-outcome");
        if (outcomeNode != null) {
            outcome = XmlUtil.getNullifiedAndTrimmedNodeText(outcomeNode);
        }
        String fromAction = null;
        Node fromActionNode = XmlUtil.getChildByName(node, "from-action");
        if (fromActionNode != null) {
            fromAction = XmlUtil.getNullifiedAndTrimmedNodeText(fromActionNode);
        }
        String guardCondition = null;
        Node guardConditionNode = XmlUtil.getChildByName(node, "if");
        if (guardConditionNode != null) {
            guardCondition = XmlUtil.getNullifiedAndTrimmedNodeText(guardConditionNode);
        }
        
        ActivityId targetActivityId = null;
        Node targetActivityIdNode = XmlUtil.getChildByName(node, "to-activity-id");
        if (targetActivityIdNode != null) {
            String targetActivityIdStr = XmlUtil.getNullifiedAndTrimmedNodeText(targetActivityIdNode);
            if (targetActivityIdStr != null) {
                try {
                    // The target id is scoped to the task flow of the parsing context. If the
                    // ActivityId constructor rejects the text, the catch logs a warning with its
                    // location and the stack trace at finest, and control falls through to the
                    // null check below.
                    targetActivityId = new ActivityId(pc.getTaskFlowId(), targetActivityIdStr);
                } catch (IllegalArgumentException iaex) {
                    LOG.warning("PARSE_ACTIVITY_ID_FAIL",
                                XmlUtil.addLocation(LOG, pc, targetActivityIdStr));
                    LOG.finest(iaex);
                }
            }
        }
        // A missing element, blank text and a rejected id all end here. The method logs a warning
        // with empty detail and returns null, so the whole case is dropped and callers must handle
        // null. A rejected id is therefore warned about twice.
        if (targetActivityId == null) {
            LOG.warning("PARSE_ACTIVITY_ID_FAIL",
                        XmlUtil.addLocation(LOG, pc, ""));
            return null;
        }
        TransitionType transition = null;
        // For non-mobile contexts a transition element is ignored even when present, and
        // transition stays null.
        if (pc.isMobile()) {
            Node transitionNode = XmlUtil.getChildByName(node, "transition");
            if (transitionNode != null) {
                String value = XmlUtil.getNullifiedAndTrimmedNodeText(transitionNode);
                if (value == null || value.isEmpty()) {
                    LOG.warning("PARSE_NULL_VALUE",
                               XmlUtil.addLocation(LOG, pc, "control-flow-case", "transition"));
                } else {
                    try {
                        // Upper-casing makes the lookup case-insensitive. An unknown name logs a
                        // warning and leaves transition null.
                        transition = TransitionType.valueOf(value.trim().toUpperCase());
                    } catch (IllegalArgumentException iaex) {
                        LOG.warning("PARSE_INVALID_VALUE",
                                    XmlUtil.addLocation(LOG, pc, "transition", value));
                    }
                    // Text that resolves to a constant but is spelled differently from that
                    // constant's getName(), for example differing only in case, still gets a
                    // warning. The resolved transition is kept anyway.
                    if (transition != null && !transition.getName().equals(value.trim())) {
                        LOG.warning("PARSE_INVALID_VALUE",
                                    XmlUtil.addLocation(LOG, pc, "transition", value));
                    }
                }
            }
        }
        
        Builder builder = new Builder().fromAction(fromAction).outcome(outcome)
                                       .targetActivityId(targetActivityId)
                                       .guardCondition(guardCondition)
                                       .transition(transition);
        builder.uiInfo(uiInfo).parsingContext(pc);
        // As for other nodes, only mutable contexts keep the element. In read-only contexts the
        // setters below fail the mutability check and return false.
        if (pc.isMutable()) {
            builder.node(node);
        }
        return builder.build();
    }

    protected static Node createControlCaseNode(ParsingContext pc, Document document,
                                                String toTargetId) {
        // <control-flow-case>
        //  <to-activity-id>
        Node caseNode = XmlUtil.createNode(document, "control-flow-case");
        if (caseNode == null) {
            return null;
        }
        if (XmlUtil.createAndInsertNode(pc, caseNode, "to-activity-id", toTargetId) ==
            null) {
            return null;
        }
        return caseNode;
    }

    public boolean setFromOutcome(String fromOutcome) {
            return setNodeValue("from-outcome", fromOutcome);
    }
    
    public boolean setFromAction(String fromAction) {
        return setNodeValue("from-action", fromAction);
    }


    public boolean setTargetActivityId(String toActivityId) {
        // The old value is the local id of the target parsed earlier, so setting that same id
        // again logs "already specified" and returns false. Null or blank input is refused with
        // its own message, because a case must keep a target.
        return setNotNullNodeValue("to-activity-id",
                                   (mTargetActivityId != null) ? mTargetActivityId.getLocalActivityId() : null,
                                   toActivityId, LOG, "DTRT_NULL_TO_ACTIVITY_ID");
    }

    public boolean setGuardCondition(String guardCondition) {
        return setNodeValue("if", guardCondition);   
    }

    public boolean setTransition(TransitionType transition) {
        // The transition is written in its getName() form, which is the spelling parse accepts
        // without a warning. A null value removes the transition child.
        return setNodeValue("transition", (transition != null) ? transition.getName() : null);
    }

    @Override
    public String toString() {
        // The target is printed through ActivityId's own toString, and absent outcome or action
        // values print as "null".
        return String.format("outcome=%s action=%s to=%s", getFromOutcome(), getFromAction(), getTargetActivityId());
    }

    protected static class Builder extends UIInfoXmlImpl.Builder {

        private String mOutcome;
        private String mFromAction;
        private ActivityId mTargetActivityId;
        private String mGuardCondition;
        private TransitionType mTransition;

        public Builder() {
            super();
        }

        public Builder outcome(String outcome) {
            mOutcome = outcome;
            return this;
        }

        public Builder fromAction(String fromAction) {
            mFromAction = fromAction;
            return this;
        }

        public Builder targetActivityId(ActivityId targetActivityId) {
            mTargetActivityId = targetActivityId;
            return this;
        }

        public Builder guardCondition(String guardCondition) {
            mGuardCondition = guardCondition;
            return this;
        }

        public Builder transition(TransitionType transition) {
            mTransition = transition;
            return this;
        }

        @Override
        public ControlFlowCaseXmlImpl build() {
            ControlFlowCaseXmlImpl built = new ControlFlowCaseXmlImpl();
            init(built);
            return built;
        }

        protected void init(ControlFlowCaseXmlImpl built) {
            super.init(built);

            // These fields are copied after super.init, which sets the UI info, parsing context
            // and node shared with other node types.
            built.mOutcome = mOutcome;
            built.mFromAction = mFromAction;
            built.mTargetActivityId = mTargetActivityId;
            built.mGuardCondition = mGuardCondition;
            built.mTransition = mTransition;
        }
    }
}
