/*
 * Parses and edits the task-flow-return activity in XML metadata, whose one required piece is an
 * outcome. parse reads the outcome child through OutcomeXmlImpl, rejects the element with a
 * warning when no outcome results, picks up any ui-info, and assembles the instance through
 * Builder. The DOM element is kept only when the parsing context is mutable, and setOutcome edits
 * that element through getNode. createTaskFlowReturnNode builds a fresh task-flow-return element
 * around an existing outcome's node.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.logging.Level;

import oracle.adf.controller.metadata.model.Outcome;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowReturn;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of {@link TaskFlowReturn}.
 */
@SuppressWarnings("serial")
public class TaskFlowReturnXmlImpl extends ActivityXmlImpl implements TaskFlowReturn, ActivityParsingLogic
{
    private static final ADFLogger LOG = LogUtils.createADFLogger(TaskFlowReturnXmlImpl.class);
    
    private Outcome mOutcome;

    protected TaskFlowReturnXmlImpl()
    {
    }
    
    // Implementation of the TaskFlowReturn interface.
    @Override
    public Outcome getOutcome()
    {
        return mOutcome;
    }

    // Implementation of the ActivityParsingLogic interface.
    @Override
    public TaskFlowReturn parseMetadata(final ParsingContext parsingContext, final Element node)
    {
        // Delegates to the static parse so both entry points apply the same rules.
        return parse(parsingContext, node);
    }

    /**
     * Parses the given node as a task-flow return.
     * @param pc The parsing context.
     * @param element The node to parse.
     * @return A task-flow return or {@code null} if parsing fails.
     */
    static public TaskFlowReturn parse(final ParsingContext pc,
                                 final Element element)
    {
        // Get the outcome node.
        final Node outcomeNode = XmlUtil.getChildByName(element, "outcome");
        // outcomeNode is null when the element has no outcome child; any null result here,
        // whatever its cause, stops parsing at the check below.
        final Outcome outcome = OutcomeXmlImpl.parse(pc, outcomeNode);
        if (outcome == null)
        {
          // A task-flow return requires an outcome.
          LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, "task-flow-return", "outcome"));
          // Callers get null rather than a partial object, so they must handle a task-flow-return
          // that failed to parse.
          return null;
        }

        // Parse ui info, if any.
        final UIInfo uiInfo = UIInfoXmlImpl.parse(pc, element);
        
        // Build the object.
        final TaskFlowReturnXmlImpl.Builder builder = new TaskFlowReturnXmlImpl.Builder().outcome(outcome);
        // The activity type matches the element name that createTaskFlowReturnNode writes.
        builder.activityType("task-flow-return");
        builder.uiInfo(uiInfo).parsingContext(pc);
        // Only mutable contexts keep the element, and the setters below work on that element
        // through getNode.
        if (pc.isMutable())
        {
          builder.node(element);
        }
        final TaskFlowReturnXmlImpl taskFlowReturn = builder.build();
        // Runs after build because the instance has to exist before it can be registered as its
        // own metadata object.
        taskFlowReturn.setMetadataObject(taskFlowReturn);
        return taskFlowReturn;
    }

    /**
     * Creates and returns task flow return node.
     */
    protected static Node createTaskFlowReturnNode(final ParsingContext pc,
                                                   final Document document,
                                                   final Outcome outcome)
    {
      final Node taskFlowReturnNode = XmlUtil.createNode(document, "task-flow-return");
      if (taskFlowReturnNode == null)
      {
          return null;
      }
      // outcome must not be null, since its getNode is called directly.
      XmlUtil.insertNode(pc, taskFlowReturnNode, outcome.getNode());

      return taskFlowReturnNode;
    }

    public boolean setOutcome(final Outcome outcome)
    {
        if (!checkModificationAllowed())
        {
            return false;
        }

        // Log an error and return if an outcome wasn't supplied.
        final ParsingContext pc = getParsingContext();
        // This check comes after checkModificationAllowed, so a call that is not allowed to modify
        // returns false without logging this error.
        if (outcome == null)
        {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_OUTCOME_NOT_SPECIFIED");
            return false;
        }
        
        // With no outcome child yet, the supplied node is inserted; otherwise the existing child
        // is replaced. Either way, the element ends up with the supplied outcome node in place of
        // any earlier one.
        final Node existingNode = XmlUtil.getChildByName(getNode(), "outcome");
        if (existingNode == null)
        {
            return XmlUtil.insertNode(pc, getNode(), outcome.getNode());
        }
        
        return XmlUtil.replaceNode(getNode(),
                                   existingNode,
                                   outcome.getNode());
    }
    
    // Builders.
    protected static class Builder extends ActivityXmlImpl.Builder                      
    {
        private Outcome mOutcome;

        public Builder()
        {
        }
        
        public TaskFlowReturnXmlImpl.Builder outcome(Outcome outcome)
        {
            mOutcome = outcome;
            return this;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public TaskFlowReturnXmlImpl build()
        {
            TaskFlowReturnXmlImpl built = new TaskFlowReturnXmlImpl();
            init(built);
            return built;
        }

        protected void init(TaskFlowReturnXmlImpl built)
        {
            super.init(built);
            // super.init runs first to fill the inherited activity fields, then the outcome is
            // copied.
            built.mOutcome = mOutcome;
        }
    }
}
