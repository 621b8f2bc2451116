package oracle.adfinternal.controller.metadata.model.xml;

import java.util.logging.Level;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowReentry;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Task flow re-entry metadata.
 */
@SuppressWarnings("serial")
public final class TaskFlowReentryXmlImpl extends UIInfoXmlImpl implements TaskFlowReentry
{
    private static final ADFLogger LOG = LogUtils.createADFLogger(TaskFlowReentryXmlImpl.class);
    private boolean mIsAllowed;
    private boolean mIsOutcomeDependent;

    protected TaskFlowReentryXmlImpl()
    {
    }

    // Accessor methods.
    @Override
    public boolean isAllowed()
    {
        return mIsAllowed;
    }

    @Override
    public boolean isOutcomeDependent()
    {
        return mIsOutcomeDependent;
    }

    /**
     * Creates default task-flow re-entry definition for the specified task-flow definition.
     * @param pc Metadata parsing context.
     * @param document Metadata XML document.
     * @return Task-flow re-entry definition, not {@code null}.
     */
    public static TaskFlowReentry getDefaultReentry(final ParsingContext pc, final Document document)
    {
      // The defaults match those in parse: re-entry allowed and not outcome dependent.
      final TaskFlowReentryXmlImpl.Builder builder = new TaskFlowReentryXmlImpl.Builder().isAllowed(true).isOutcomeDependent(false);
      builder.parsingContext(pc);
      // The document and element name are recorded only for a mutable context or when finest
      // logging is on.
      if (pc.isMutable() || LOG.isFinest())
      {   
        builder.document(document).nodeName("task-flow-reentry");
      }
      return builder.build();
    }

    /**
     * Parses the given node as a task-flow re-entry definition.
     * @param pc Metadata parsing context.
     * @param node Task-flow re-entry metadata node, possibly {@code null}.
     * @return Task-flow re-entry definition or {@code null} for missing or invalid metadata.
     */
    public static TaskFlowReentry parse(final ParsingContext pc,
                                        final Node node)
    {
      // Bail if no node.
      if (node == null)
      {
        return null;
      }

      // Defaults.
      boolean isAllowed = true;
      boolean isOutcomeDependent = false;
        
      final String nodeName = node.getNodeName();

      // Determine re-entry type.
      Node allowedNode = XmlUtil.getChildByName(node, "reentry-not-allowed");
      if (allowedNode != null)
      {
        // re-entry is not allowed for this flow.
        isAllowed = false;
      }
      else
      {
        allowedNode = XmlUtil.getChildByName(node, "reentry-outcome-dependent");
        if (allowedNode != null)
        {
          // re-entry is outcome dependent.
          isOutcomeDependent = true;
        }
        else
        {
          allowedNode = XmlUtil.getChildByName(node, "reentry-allowed");
          // Only an element named task-flow-reentry must state its mode explicitly. Any other
          // element with none of the three children keeps the defaults, re-entry allowed.
          if ((allowedNode == null) && nodeName.equals("task-flow-reentry"))
          {
            // Reentry semantics need to be defined explicitly.
            LOG.warning("MUST_SPECIFY_OR", XmlUtil.addLocation(LOG, pc,"reentry-allowed", "reentry-not-allowed", "task-flow-reentry"));
            // Invalid metadata is logged as a warning and yields null, not a default object.
            return null;
          }
        }
      }

      // Parse the ui-info, if any.
      final UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);

      // Build the object.
      final TaskFlowReentryXmlImpl.Builder builder =
        new TaskFlowReentryXmlImpl.Builder().isAllowed(isAllowed).isOutcomeDependent(isOutcomeDependent);
      builder.uiInfo(uiInfo).parsingContext(pc);
      if (pc.isMutable())
      {
        builder.node(node);
      }
      return builder.build();
    }

    // Mutability/serialization methods.
    /**
     * Marks this instance (subject to mutability) whether re-entry is allowed.
     * @param allowed {@code true} to allow re-entry, {@code false} otherwise.
     * @return Whether setting value succeeded.
     */
    public boolean setAllowed(final boolean allowed)
    {
        if (!checkModificationAllowed())
        {
            return false;
        }
    
        final ParsingContext pc = getParsingContext();
        final String allowedNodeName = allowed ? "reentry-allowed" : "reentry-not-allowed";
        
        // "re-entry-allowed" and "re-entry-not-allowed" are mutually exclusive.
        Node existingAllowedNode = XmlUtil.getChildByName(getNode(), allowedNodeName);
        // Setting the value that is already present is treated as an error with a severe log, not
        // as a silent no-op.
        if (existingAllowedNode != null)
        {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_REENTRY_ALREADY_DEFINED");
            return false;
        }
        
        final String oppositeNodeName = allowed ? "reentry-not-allowed" : "reentry-allowed";
        // If removing the opposite node fails, the method stops and the flags are left unchanged.
        if (!XmlUtil.removeNodeIfExists(getNode(), oppositeNodeName))
        {
            return false;
        }
    
        // If the existing flow is set to be "re-entry outcome dependent"
        // then don't allow reentry to be set to true without explicitly
        // removing the outcome dependent metadata.
        Node existingOutcomeDependentNode = XmlUtil.getChildByName(getNode(), "reentry-outcome-dependent");
        // Allowing re-entry over an outcome-dependent setting is refused; disallowing it removes
        // the outcome-dependent node instead.
        if (existingOutcomeDependentNode != null)
        {
            // Setting re-entry = true not allowed with re-entry outcome dependent.
            if (allowed)
            {
                // Log an error message and return.
                XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_REENTRY_ALREADY_DEFINED");
                return false;
            }
            
            // Otherwise remove outcome dependent.
            if (!XmlUtil.removeNode(getNode(), existingOutcomeDependentNode))
            {
                return false;
            }
        }
    
        // Create and insert the required metadata.
        if (XmlUtil.createAndInsertNode(pc, getNode(), allowedNodeName) != null)
        {
            // The flags change only after the new node is inserted. The allowed and not-allowed
            // states always clear outcome dependence.
            mIsAllowed = allowed;
            mIsOutcomeDependent = false;
            return true;
        }
    
        return false;
    }

    /**
     * Marks this instance (subject to mutability) as re-entry outcome dependent.
     * @return Whether marking the instance as re-entry outcome dependent succeeded.
     */
    public boolean setOutcomeDependent()
    {
        if (!checkModificationAllowed())
        {
            return false;
        }
        
        final ParsingContext pc = getParsingContext();
        
        // "re-entry-outcome-dependent" replaces the allowed/not-allowed node.
        Node existingOutcomeDependentNode =
            XmlUtil.getChildByName(getNode(), "reentry-outcome-dependent");
        // The node to replace is chosen from the current flag; an outcome-dependent instance keeps
        // mIsAllowed true.
        final String allowedNodeName = mIsAllowed ? "reentry-allowed" : "reentry-not-allowed";
        // Marking an instance that is already outcome dependent is refused with a severe log.
        if (existingOutcomeDependentNode != null)
        {
            // Log an error message and return.
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_REENTRY_ALREADY_DEFINED");
            return false;
        }
        
        if (!XmlUtil.removeNodeIfExists(getNode(), allowedNodeName))
        {
            return false;
        }
    
        // Create and insert the required metadata.
        if (XmlUtil.createAndInsertNode(pc, getNode(), "reentry-outcome-dependent") != null)
        {
            // Outcome dependence implies allowed, matching what parse produces.
            mIsAllowed = true;
            mIsOutcomeDependent = true;
            return true;
        }
    
        return false;
    }

    /**
     * Creates and returns task flow re-entry node.
     */
    protected static Node createTaskFlowReentryNode(final ParsingContext pc,
                                                    final Document document,
                                                    final boolean isAllowed,
                                                    final boolean isOutcomeDependent)
    {
      final Node reentryNode = XmlUtil.createNode(document, "task-flow-reentry");
      if (reentryNode == null)
      {
          return null;
      }

      // Create allowed/not-allowed/outcome-dependent child node (they're mutually exclusive).
      if (isOutcomeDependent)
      {
          // Outcome dependence takes precedence; isAllowed is ignored when it is true.
          if (XmlUtil.createAndInsertNode(pc, reentryNode, "reentry-outcome-dependent") == null)
          {
              return null;
          }
      }
      else
      {
          if (isAllowed)
          {
              if (XmlUtil.createAndInsertNode(pc, reentryNode, "reentry-allowed") == null)
              {
                  return null;
              }
          }
          else
          {
              if (XmlUtil.createAndInsertNode(pc, reentryNode, "reentry-not-allowed") == null)
              {
                  return null;
              }
          }
      }
      return reentryNode;
    }
    
    /**
     * checkContentOnly is only passed on to the inherited comparison; the two flags are always
     * compared.
     */
    boolean equivalent(final TaskFlowReentryXmlImpl other, final boolean checkContentOnly)
    {
      if (this == other)
      {
        return true;
      }
      if (other == null)
      {
        return false;
      }
      return equals(Boolean.valueOf(mIsAllowed), Boolean.valueOf(other.mIsAllowed)) &&
             equals(Boolean.valueOf(mIsOutcomeDependent), Boolean.valueOf(other.mIsOutcomeDependent)) &&
             super.equivalent(other, checkContentOnly);
    }

    // Builder implementation.
    protected static class Builder extends UIInfoXmlImpl.Builder
    {
        private boolean mIsAllowed;
        private boolean mIsOutcomeDependent;
    
        public Builder()
        {
        }
    
        public TaskFlowReentryXmlImpl.Builder isAllowed(final boolean isAllowed)
        {
            mIsAllowed = isAllowed;
            return this;
        }
    
        public TaskFlowReentryXmlImpl.Builder isOutcomeDependent(final boolean isOutcomeDependent)
        {
            mIsOutcomeDependent = isOutcomeDependent;
            return this;
        }
    
        /**
         * {@inheritDoc}
         */
        @Override
        public TaskFlowReentryXmlImpl build()
        {
            final TaskFlowReentryXmlImpl built = new TaskFlowReentryXmlImpl();
            init(built);
            return built;
        }
    
        protected void init(final TaskFlowReentryXmlImpl built)
        {
            super.init(built);
            built.mIsAllowed = mIsAllowed;
            built.mIsOutcomeDependent = mIsOutcomeDependent;
        }
    }
}
