package oracle.adfinternal.controller.metadata.model.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.AdfcElementFactory;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.ControlFlowRuleMobile;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TaskFlowDefinitionMobile;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adf.controller.metadata.provider.MetadataResourceMobile;
import oracle.adf.controller.metadata.provider.ParsingConfig;
import oracle.adf.controller.metadata.provider.ParsingConfigImpl;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.TimedEvent;
import oracle.adfinternal.controller.util.TimedEventKey;
import oracle.dfw.dump.DumpWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Concrete subclass of {@link MetadataResource} to represent
 * adfc-config documents.
 */
public class MetadataResourceXmlImpl
        extends PageFlowXmlImpl implements MetadataResource, MetadataResourceMobile {

    /**
     * Collects the parsed parts of an adfc-config document. Each field defaults to an empty
     * immutable collection, so a resource built without setting them never returns null for them.
     */
    public static class Builder extends PageFlowXmlImpl.Builder {
        private Map<TaskFlowId, TaskFlowDefinitionXmlImpl> mTaskFlowDefinitions =
                Collections.<TaskFlowId, TaskFlowDefinitionXmlImpl>emptyMap();
        private List<String> mResourceNames = Collections.<String>emptyList();

        private boolean mIsMobile;

        public Builder() {
        }

        /**
         * Stores the caller's map as given. It is wrapped read-only only in init, and that wrapper
         * is a view, so later changes to this map still show through.
         */
        public Builder taskFlowDefinitions(Map<TaskFlowId, TaskFlowDefinitionXmlImpl> taskFlowDefinitions) {
            mTaskFlowDefinitions = taskFlowDefinitions;
            return this;
        }

        public Builder resourceNames(List<String> resourceNames) {
            mResourceNames = resourceNames;
            return this;
        }
        
        /**
         * Set from the root tag: true only for adfc-mobile-config.
         */
        public MetadataResourceXmlImpl.Builder mobile(boolean mobile){
            mIsMobile = mobile;
            return this;
        }
        
        @Override
        public MetadataResourceXmlImpl build() {
            MetadataResourceXmlImpl built = new MetadataResourceXmlImpl();
            init(built);
            return built;
        }

        /**
         * super.init must run first so the inherited page-flow state is set before this class's
         * fields. Callers then get read-only views of the task flow map and the name list.
         */
        protected void init(MetadataResourceXmlImpl built) {
            super.init(built);

            built.mTaskFlowDefinitions = Collections.unmodifiableMap(mTaskFlowDefinitions);
            built.mResourceNames = Collections.unmodifiableList(mResourceNames);
            built.mIsMobile = mIsMobile;
        }
    }

    protected MetadataResourceXmlImpl() {
        super();
    }

    /**
     * Copy constructor.
     */
    protected MetadataResourceXmlImpl(MetadataResourceXmlImpl resource) {
        // Shares the source's collections and element factory rather than copying them, so both
        // resources see the same factory instance.
        super(resource);
        mTaskFlowDefinitions = resource.mTaskFlowDefinitions;
        mResourceNames = resource.mResourceNames;
        mFactory = resource.mFactory;
        mIsMobile = resource.mIsMobile;
    }

    /**
     * Return the name of the resource, which is the document name of its parsing context.
     *
     * @return The name of the resource.
     */
    @Override
    public String getName() {
        return getParsingContext().getDocumentName();
    }

    @Override
    public Map<ActivityId, ControlFlowRule> getAdfControlFlowRules() {
        return getControlFlowRules();
    }

    /**
     * Builds a new HashMap on every call, and casts each rule. A rule that is not a
     * ControlFlowRuleMobile throws ClassCastException.
     */
    public Map<ActivityId, ControlFlowRuleMobile> getMobileAdfControlFlowRules(){
        Map<ActivityId, ControlFlowRule> rules = getAdfControlFlowRules();
        Map<ActivityId, ControlFlowRuleMobile> mobileRules = new HashMap<ActivityId,ControlFlowRuleMobile>(rules.size()); 
        for (Map.Entry<ActivityId,ControlFlowRule> entry : rules.entrySet()) { 
            mobileRules.put(entry.getKey(), (ControlFlowRuleMobile)entry.getValue());
        }
        return mobileRules;
    }
    
    
    @Override
    public Map<ActivityId, Activity> getAdfActivities() {
        return getActivities();
    }

    @Override
    public Map<TaskFlowId, TaskFlowDefinition> getTaskFlowDefinitions() {
        // Unchecked cast that only widens the value type. The map is the read-only view from
        // Builder.init, so nothing can be put into it through this reference.
        return (Map<TaskFlowId, TaskFlowDefinition>) mTaskFlowDefinitions;
    }

    /**
     * Builds a new HashMap on every call. Each value is cast to TaskFlowDefinitionXmlImpl, and any
     * other implementation throws ClassCastException.
     */
    public Map<TaskFlowId, TaskFlowDefinitionMobile> getMobileTaskFlowDefinitions() {
        Map<TaskFlowId, TaskFlowDefinition> taskFlows = getTaskFlowDefinitions();
        Map<TaskFlowId, TaskFlowDefinitionMobile> mobileTaskFlows = new HashMap<TaskFlowId, TaskFlowDefinitionMobile>(taskFlows.size());
        for (Map.Entry<TaskFlowId, TaskFlowDefinition> entry: taskFlows.entrySet()){
           mobileTaskFlows.put(entry.getKey(), (TaskFlowDefinitionXmlImpl)entry.getValue());
        }
        return mobileTaskFlows;
    }
   
    
    /**
     * Retrieves a {@link TaskFlowDefinition} with the given <code>taskFlowId</code> from
     * the current {@link MetadataResource}.
     *
     * @return Handle to a new {@link TaskFlowDefinition} which if user customized the
     *        {@link TaskFlowTemplate} referenced by the {@link TaskFlowDefinition} represents the
     *        effective {@link TaskFlowDefinition}. Returns null if either the resource is not mutable
     *        or if <code>taskFlowId</code> is not found in the resource.
     */
    public TaskFlowDefinition getMutableTaskFlowDefinition(String taskFlowId) {
        // Returns null rather than throwing for each failure: not modifiable, blank ID, unknown
        // ID, or a template. Each failure except the first is logged as SEVERE.
        if (!checkModificationAllowed())
            return null;

        ParsingContext pc = getParsingContext();
        String docName = pc.getDocumentName();
        // A blank or whitespace-only ID counts as missing; otherwise the trimmed value is used for
        // the lookup.
        String trimmed = XmlUtil.nullifyAndTrim(taskFlowId);
        if (trimmed == null) {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_TASKFLOW_ID");
            return null;
        }

        // The ID is always qualified with this resource's own document name, so only flows defined
        // in this document can be found.
        TaskFlowId id = new TaskFlowId(docName, trimmed);
        TaskFlowDefinition taskFlowDef = mTaskFlowDefinitions.get(id);

        if (taskFlowDef == null) {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_TASKFLOW_NOT_FOUND",
                        new String[] { trimmed, docName });
            return null;
        }

        if (taskFlowDef.isTemplate()) {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NO_TEMPLATE_CUSTOMIZATIONS");
            return null;
        }

        // If the task flow uses a template, reparse its node without applying the template
        TaskFlowId templateId = taskFlowDef.getTemplateId();

        // A templated flow is parsed again from its own node, with a null template and the fourth
        // context flag set to true. The stored definition has the template merged in, so it is not
        // returned here. This needs getDocument() and the flow's node, which parse keeps only
        // under the conditions checked before builder.node.
        if (templateId != null) {
            ParsingContext noTemplatePc =
                new ParsingContext(pc.getDocumentName()
                                              , id
                                              , pc.getLocation()
                                              , true
                   );


            taskFlowDef = TaskFlowDefinitionXmlImpl.parse(noTemplatePc, getDocument(), taskFlowDef.getNode()
                                                                          , null
                                                                          , !performIntegrityValidation()
                                                      );
        }

        return taskFlowDef;
    }

    /**
     * Returns null both when the mutable lookup fails and when the result is not XML-backed.
     */
    public TaskFlowDefinitionMobile getMutableMobileTaskFlowDefinition(String taskFlowId){
      TaskFlowDefinition taskFlow = getMutableTaskFlowDefinition(taskFlowId);
      if (taskFlow instanceof TaskFlowDefinitionXmlImpl){
        return (TaskFlowDefinitionXmlImpl)taskFlow;
      }
      return null;
    }
    
    /**
     * Return the list of resource names referenced by this {@link MetadataResource}.
     *
     * @return The resource names referenced by this {@link MetadataResource}
     */
    @Override
    public List<String> getMetadataResourceNames() {
        return mResourceNames;
    }

    /**
     * Parse the {@link Document} representing the DOM of a {@link MetadataResource} and return
     * a handle to the resulting {@link MetadataResource}.
     *
     * @param document instance to represent the {@link MetadataResource}
     * @param documentName name by which to refer to the resource
     * @param location Location of the {@link MetadataResource} for creating meaningful
     *                 error messages.
     * @param isMutable TRUE if the {@link MetadataResource} is mutable
     * @param isCustomized TRUE if this is a customized {@link MetadataResource}
     * @param validateRootElement TRUE if the parser should throw an exception when the
     *                            <code>document</code> has no root element.
     * @param skipIntegrityValidation TRUE to avoid validation that may be expensive for larger XML files
     *
     * @return Newly created {@link MetadataResource}
     */
    public static MetadataResource parse(Document document, String documentName, String location
                                       , boolean isMutable, boolean isCustomized
                                       , boolean validateRootElement, boolean skipIntegrityValidation)
    {
        // useCustomizations is the inverse of validateRootElement. A document with no root element
        // only reaches handleNullRootTag's empty resource when validation was not requested.
        ParsingConfig config =
          new ParsingConfigImpl.Builder()
                               .resourceName(documentName)
                               .skipIntegrityValidation(skipIntegrityValidation)
                               .useCustomizations(!validateRootElement)
                               .mutable(isMutable)
                               .build();

        ParsingContext.Builder builder = new ParsingContext.Builder();

        builder.documentName(documentName)
               .location(location)
               .isMutable(isMutable)
               .isCustomized(isCustomized);

        ParsingContext pc = builder.build();

        return parse(document, config, pc);
    }

    /**
     * Parse an instance of {@link Document} into a concrete {@link MetadataResourceXmlImpl}
     */
    public static MetadataResource parse(Document document, ParsingConfig config
                                       , ParsingContext parsingContext
                                        )
    {

        // The configured resource name drives the timer, the null check and the thread-local
        // cleanup. The document name in the parsing context is used only for the timed-event
        // context.
        final String documentName = config.getResourceName();

        Timer parseTimer = LogUtils.getTimer(ControllerTimerDef.METADATA_PARSE, documentName);
        TimedEvent te = LogUtils.createTimedEvent(TimedEventKey.PARSE_DOCUMENT, LOG, parseTimer);

        ParsingContext pc = parsingContext;

        // Context is attached only when the event is enabled. This also decides below whether the
        // shared adfc-config context may be used.
        if (te.isEnabled()) {
            te.addContext(TimedEvent.CONTEXT.DOCUMENT, pc.getDocumentName());
            te.addContext(TimedEvent.CONTEXT.FILE_NAME, pc.getLocation());
        }
        
        try {
            te.start();

            // A null document or name returns null without calling te.stop. The finally block
            // still runs cleanup.
            if ((document == null) || (documentName == null)) {
                LOG.warning("NULL_DOM_OR_NAME", documentName);
                return null;
            }

            // no timers and not mutable - use the shared non-mutable WEB-INF/adfc-config.xml context
            if (!te.isEnabled() && documentName.equals("/WEB-INF/adfc-config.xml") &&
                    !config.isMutable()) {
                // The shared constant replaces the caller's context only when timers are off, the
                // name matches exactly and the config is not mutable. Location and customization
                // flags then come from the shared context, not from the caller.
                pc = ParsingContext.WEB_INF_ADFC_CONFIG_NON_MUTABLE_PARSING_CONTEXT;
            }

            // remove any task flow IDs associated with this resource, just in case
            removeTaskFlowIdsForCurrentResource(documentName);

            // Runs after the thread-local task flow IDs for this document were cleared, so IDs
            // left on the thread from an earlier parse of the same document cannot look like a
            // template cycle.
            Element docElement = document.getDocumentElement();

            if (docElement == null) {
                LOG.warning("NULL_DOC_ELEMENT", documentName);

                return handleNullRootTag(config, pc, document, documentName);
            }

            String root = docElement.getNodeName();
            // Throws for any root tag other than the two accepted ones, so nothing below runs for
            // a foreign document.
            boolean isMobile = handleRootTag(pc, root, documentName);

            // The mobile flag is added only after the root tag is known. The UIInfo parse and
            // every child parse below therefore see the final context.
            pc = new ParsingContext.Builder(pc)
                                .isMobile(isMobile)
                                .build();
            List<Node> activityNodes = new ArrayList<Node>();
            List<Node> taskFlowDefNodes = new ArrayList<Node>();
            List<Node> ruleNodes = new ArrayList<Node>();
            List<Node> beanNodes = new ArrayList<Node>();
            List<Node> resourceNameNodes = new ArrayList<Node>();
            ActivityId exceptionHandler = null;
            UIInfo uiInfo = UIInfoXmlImpl.parse(pc, docElement);
            NodeList kids = docElement.getChildNodes();
            int count = kids.getLength();
            // The count includes text and comment nodes; only element nodes are sorted below.
            LOG.fine("ADFc: parse(" + documentName + "): " + count + " child node(s) found");

            for (int i = 0; i < count; i++) {
                Node node = kids.item(i);

                if (node.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                String name = node.getNodeName();

                if (name.equals("control-flow-rule")) {
                    // Nodes are only collected in this loop and parsed after it. Task flows can
                    // then use the full list of definition nodes to find a template that appears
                    // later in the document.
                    ruleNodes.add(node);
                } else if (name.equals("task-flow-definition") || name.equals("task-flow-template")) {
                    taskFlowDefNodes.add(node);
                } else if (name.equals("managed-bean")) {
                    beanNodes.add(node);
                } else if (name.equals("exception-handler")) {
                    // specifically only 1 element
                    exceptionHandler = TaskFlowDefinitionXmlImpl.parseExceptionHandler(pc, node);
                } else if (name.equals("metadata-resource")) {
                    resourceNameNodes.add(node);
                } else if (name.equals("display-name")
                        ||
                           name.equals("description")
                        ||
                           name.equals("icon")) {
                    // ignore here. previously parsed off UIInfo
                    // for root doc element
                } else if (ActivityParsingLogicFactory.isValidActivityType(name)) {
                    activityNodes.add(node);
                } else {
                    // An unknown element is logged and skipped; parsing continues.
                    LOG.warning("PARSE_UNKNOWN_ELEMENT", XmlUtil.addLocation(LOG, pc, name, "adfc-config"));
                }
            }

            // Control Flow
            Map<ActivityId, ControlFlowRule> adfControlFlowRules =
                ControlFlowRuleXmlImpl.parseAndCombineControlFlowRules(pc
                                                                     , ruleNodes
                                                                     , Collections.<ActivityId, ControlFlowRule>emptyMap()
                );

            // Activities
            Map<ActivityId, Activity> adfActivities = parseActivities(pc, activityNodes);

            // Task Flows
            final int size = taskFlowDefNodes.size();
            // Sized so the default 0.75 load factor is not exceeded. For example, 6 nodes give
            // capacity 9, which holds 6 entries without rehashing.
            Map<TaskFlowId, TaskFlowDefinitionXmlImpl> taskFlowDefinitions =
                new HashMap<TaskFlowId, TaskFlowDefinitionXmlImpl>((int)(size/0.75f) + 1);

            if (size > 0) {
                // A bootstrap resource must not define task flows. They are logged once and
                // dropped, and the resource gets an empty task flow map.
                if (config.isBootstrap()) {
                    LOG.warning("INVALID_METADATA_RESOURCE"
                              , new Object[] { documentName, pc.getLocation() }

                    );
                } else {
                    List<TaskFlowId> taskFlowIdsFromNodes = new ArrayList<TaskFlowId>(size);

                    for (Node defNode : taskFlowDefNodes) {
                        TaskFlowId taskFlowId =
                            TaskFlowDefinitionXmlImpl.parseTaskFlowId(documentName
                                                                    , pc.getLocation()
                                                                    , defNode);

                        ParsingContext.Builder builder = new ParsingContext.Builder();

                        builder.documentName(documentName)
                               .location(pc.getLocation());

                        builder.isMutable(pc.isMutable())
                               .isCustomized(pc.isCustomized())
                               .taskFlowId(taskFlowId)
                               .isMobile(pc.isMobile());

                        ParsingContext taskFlowPc = builder.build();

                        // The shared map also serves as a cache. Templates parsed by recursion are
                        // stored in it under their own IDs, and a node already parsed that way is
                        // returned from it unchanged.
                        TaskFlowDefinitionXmlImpl taskFlowDef = parseTaskFlowDefinition(taskFlowPc, document
                                                                    , taskFlowDefNodes, defNode
                                                                    , taskFlowDefinitions 
                                                                    , config.isSkipIntegrityValidation()
                                                                    );
                        if (taskFlowDef != null) {
                            // Only IDs reached through this loop count as duplicates. The later
                            // definition still replaces the earlier one in the map.
                            if (taskFlowIdsFromNodes.contains(taskFlowId)) {
                                LOG.warning("DUPLICATE_TASKFLOW_ID"
                                          , XmlUtil.addLocation(LOG, pc, taskFlowId.getLocalTaskFlowId())
                                );
                            }

                            taskFlowDefinitions.put(taskFlowId, taskFlowDef);
                            taskFlowIdsFromNodes.add(taskFlowId);
                        }
                    }
                }
            }

            // Variables
            Map<String, ManagedBean> beans =
                parseBeans(pc, beanNodes, Collections.<String, ManagedBean>emptyMap());

            // Resource Names
            List<String> resourceNames = parseResourceNames(pc, resourceNameNodes);

            // Create and configure new builder for the resource we have just parsed.
                
            MetadataResourceXmlImpl.Builder builder = new MetadataResourceXmlImpl.Builder();
            builder.taskFlowDefinitions(taskFlowDefinitions)
                   .resourceNames(resourceNames)
                   .mobile(isMobile);

            builder.controlFlowRules(adfControlFlowRules)
                   .activities(adfActivities)
                   .beans(beans)
                   .exceptionHandler(exceptionHandler)
                   .uiInfo(uiInfo);

            builder.performIntegrityValidation(!config.isSkipIntegrityValidation())
                   .parsingContext(pc);

            // The DOM is kept only when it is needed for changes, requested by config, or used by
            // finest logging. Without it the resource has no node or document for later edits.
            if (pc.isMutable() || config.isPreserveDOM() || LOG.isFinest()) {
                builder.node(docElement)
                       .document(document);
            }

            MetadataResourceXmlImpl resource = builder.build();
            // Runs after build because page-flow setup needs the finished resource instance.
            resource.setUpPageFlow(adfControlFlowRules.values(), resource);

            // Stopped only on success; the finally block cleans up on every path, including parse
            // exceptions.
            te.stop();
            return resource;
        }
        finally {
            te.cleanup();
        }
    }

    /**
     * Without customizations a missing root element is an error, reported as a wrong root tag
     * named "null". Otherwise an empty resource is returned, keeping the document only when
     * mutable so it can still be edited.
     */
    private static MetadataResource handleNullRootTag(ParsingConfig config, ParsingContext pc, Document document
                                                            , String documentName)
    {
        if (!config.isUseCustomizations()) {
            throw XmlUtil.createAndLogParsingException(pc
                                                       , ExceptionKey.WRONG_ROOT_TAG
                                                       , null
                                                       , "null"
                                                       , documentName
            );
        }
        MetadataResourceXmlImpl.Builder builder = new MetadataResourceXmlImpl.Builder();
        builder.parsingContext(pc).performIntegrityValidation(!config.isSkipIntegrityValidation());
        if (pc.isMutable()) {
            builder.document(document);
        }
        return builder.build();
    }

    /**
     * Accepts exactly adfc-config and adfc-mobile-config, with case-sensitive comparison. Returns
     * true only for the mobile tag.
     */
    private static boolean handleRootTag(ParsingContext pc, String root, String documentName){
        boolean isMobile = false;
        if(!root.equals("adfc-config") && !root.equals("adfc-mobile-config")) {
            throw XmlUtil.createAndLogParsingException(pc,
                                                       ExceptionKey.WRONG_ROOT_TAG,
                                                       null,
                                                       root,
                                                       documentName);
        }
        if(root.equals("adfc-mobile-config")){
          isMobile = true;
        }
        return isMobile;
    }
    
    /**
     * The purpose of this method is to parse the
     * {@link TaskFlowDefinitionXmlImpl} associated with the <code>node</code> specified
     * and caches a handle with the parsed
     * {@link TaskFlowDefinitionXmlImpl} to ensure that we
     * process every entry just once. This also reduces the amount of traversal
     * needed for transparently resolving task flow templates.
     *
     * @see TaskFlowDefinitionXmlImpl
     *
     * @param document DOM of the {@link MetadataResourceXmlImpl}
     * @param nodes The {@link TaskFlowDefinition} nodes from the {@link MetadataResourceXmlImpl}.
     * @param node The specific {@link TaskFlowDefinition} node to be parsed.
     * @param taskFlowDefs Map that stores/caches all the {@link TaskFlowDefinitionXmlImpl} by their IDs.
     * @param skipIntegrityValidation TRUE to avoid validation that may be expensive for larger XML files
     *
     * @return A {@link TaskFlowDefinitionXmlImpl} for the specific <code>node</code> specified.
     */
    protected static TaskFlowDefinitionXmlImpl parseTaskFlowDefinition(ParsingContext pc, Document document
                                                                      , List<Node> nodes, Node node
                                                                      , Map<TaskFlowId, TaskFlowDefinitionXmlImpl> taskFlowDefs
                                                                      , boolean skipIntegrityValidation
                                                                      ) 
    {
        // Without an ID there is nothing to cache under, so the node is skipped and the caller
        // gets null.
        TaskFlowId taskFlowId = pc.getTaskFlowId();

        if (taskFlowId == null)
            return null;

        Timer parseTimer = LogUtils.getTimer(ControllerTimerDef.METADATA_PARSE, pc.getDocumentName());
        TimedEvent te = LogUtils.createTimedEvent(TimedEventKey.PARSE_TASKFLOW, LOG, parseTimer);
        
        if (te.isEnabled())
            te.addContext(pc);

        te.start();

        
        String docName = pc.getDocumentName();
        // Tracks whether this call created the thread-local list. Only that outermost call removes
        // it, so nested template parses share one list of IDs being parsed.
        boolean setThreadLocal = false;
        TaskFlowDefinitionXmlImpl definition = null;

        try {
            List<TaskFlowId> taskFlowIds = sTaskFlowIds.get();
            if (taskFlowIds == null) {
                taskFlowIds = new ArrayList<TaskFlowId>();
                sTaskFlowIds.set(taskFlowIds);
                setThreadLocal = true;
            }
            taskFlowIds.add(taskFlowId);

            // do we have a template ID?
            TaskFlowId templateId = TaskFlowDefinitionXmlImpl.parseTemplateId(pc, node);

            // The template ID is already in the chain of IDs being parsed on this thread. For
            // example, A uses B and B uses A: parsing A adds A, recursion into B adds B, and B's
            // template A is found in the list.
            if ((templateId != null) && taskFlowIds.contains(templateId)) {
                // Clears the list here because the finally block removes it only when this frame
                // created it. Nested frames would otherwise leave the cyclic chain on the thread.
                sTaskFlowIds.set(null); // reset this before throwing the exception
                throw XmlUtil.createAndLogParsingException(pc
                                                         , ExceptionKey.CYCLIC_TEMPLATE_REF
                                                         , null
                                                         , templateId
                                                         , taskFlowId
                                                          );
            }

            TaskFlowDefinitionXmlImpl template = null;

            // Resolve task flow template id, if present
            if (templateId != null) {
                // Template IDs carry a leading slash, but the document name may not. For example,
                // "WEB-INF/a.xml" becomes "/WEB-INF/a.xml" before the comparison. An empty
                // document name throws at charAt(0).
                String docNameWithSlash = docName;
                if (docNameWithSlash.charAt(0) != '/') {
                    docNameWithSlash = '/' + docNameWithSlash;
                }
                // template defined in this same document
                if (templateId.getDocumentName().equals(docNameWithSlash)) {
                    // get cached template
                    template = taskFlowDefs.get(templateId);

                    // A template defined later in the same document is not cached yet, so it is
                    // found by its id attribute and parsed first.
                    if (template == null) {
                        // find the template node
                        Node templateNode = getTemplateNode(nodes, templateId.getLocalTaskFlowId());

                        if (templateNode != null) {
                            // recurse to create the template
                            ParsingContext templateParsingContext =
                                new ParsingContext(templateId.getDocumentName()
                                                                  , templateId
                                                                  , pc.getLocation()
                                                                  , pc.isMutable()
                                  );

                            // The template's context keeps only the document, ID, location and
                            // mutability; customization and mobile flags are not carried over.
                            template =
                                parseTaskFlowDefinition(templateParsingContext, document
                                                      , nodes, templateNode, taskFlowDefs
                                                      , skipIntegrityValidation
                                                       );

                            // cache the template
                            if (template != null)
                                taskFlowDefs.put(templateId, template);
                        }
                    }
                } else {
                    // cross-document template
                    template = (TaskFlowDefinitionXmlImpl)MetadataService.getInstance()
                                                                         .getTaskFlowTemplate(templateId);
                }

                if (te.isEnabled())
                    te.addContext(TimedEvent.CONTEXT.TEMPLATE_ID, templateId);
            }

            // Check cache for this task flow already. Recursive processing of
            // activities (as in the case of exposing a flow activity) can
            // cause us to encounter the same node multiple times. Use cached version
            // if we run into that case

            TaskFlowDefinitionXmlImpl taskFlowDef = taskFlowDefs.get(taskFlowId);

            // Returning here leaves this ID in the thread's list; the outermost call's finally
            // block discards the list.
            if (taskFlowDef != null) {
                return taskFlowDef; 
            }

            // Removed once the template is resolved, so a sibling flow later using the same
            // template is not mistaken for a cycle.
            taskFlowIds.remove(taskFlowId);

            // Ok - we have an id and a node pointing to the task flow definition.
            // parse the definition, resolving the template if present
            definition =
                TaskFlowDefinitionXmlImpl.parse(pc, document, node, template, skipIntegrityValidation);
            
            // Runs only on a successful parse, so a null definition passes through unchecked.
            if (definition != null)
                checkDefaultActivity(pc, definition, taskFlowId, skipIntegrityValidation);
        }
        finally {
            // Nested calls leave the shared list in place; only the creating frame removes it.
            if (setThreadLocal)
                sTaskFlowIds.remove(); // clear this out after we've finished
            
            te.stop();
            te.cleanup();
        }

        return definition;
    }

    /**
     * Check for a bug in the metadata where the default activity ID is invalid
     * (either missing or does not point to a real activity).
     *
     * @param definition Definition we have just parsed.
     */
    private static void checkDefaultActivity
        (ParsingContext pc, TaskFlowDefinition definition, TaskFlowId taskFlowId, boolean skipIntegrityValidation) {

        // skip validation if the task flow definition is a template or the requisite
        // integrity validation has been skipped
        if (definition.isTemplate() || skipIntegrityValidation) {
            // Templates may lack a default activity, and the check is also skipped when integrity
            // validation is off.
            return;
        }

        ActivityId defaultId = definition.getDefaultActivityId();

        if (defaultId == null) {
            throw XmlUtil.createAndLogParsingException(pc
                                                      , ExceptionKey.CANNOT_FIND_DEFAULT_ACTIVITY
                                                      , null
                                                      , taskFlowId
                                                      );
        }

        // The default activity must name an activity in this definition itself. Otherwise parsing
        // fails even though the ID is present.
        if (definition.getActivities().get(defaultId) == null) {
            throw XmlUtil.createAndLogParsingException(pc
                                                       , ExceptionKey.DEFAULT_ACTIVITY_DOES_NOT_EXIST
                                                       , null
                                                       , defaultId.getLocalActivityId()
                                                       , taskFlowId
                                                       );
        }
    }

    /**
     * Return the templateNode in the document that matches the local ID
     * specified to be used as a template.
     *
     * @param nodes List of task flow definition nodes
     * @param localTaskFlowId local task flow definition ID
     *
     * @return The template node corresponding to the ID
     */
    private static Node getTemplateNode(List<Node> nodes, String localTaskFlowId) {
        // Checks definition and template nodes alike and returns the first node whose id attribute
        // matches. A node without an id never matches.
        for (Node node : nodes) {
            String id = XmlUtil.getAttributeText(node, "id");
            if (id != null && id.equals(localTaskFlowId)) {
                return node;
            }
        }

        return null;
    }

    /** Remove any task flow IDs associated with this resource */
    private static void removeTaskFlowIdsForCurrentResource(String docName) {
        // Drops IDs for this document that are still on the thread, so a new parse starts with
        // none of them recorded as in progress.
        List<TaskFlowId> taskFlowIds = sTaskFlowIds.get();
        if (taskFlowIds != null) {
            Iterator<TaskFlowId> ids = taskFlowIds.iterator();
            while (ids.hasNext()) {
                TaskFlowId id = ids.next();
                if (id.getDocumentName().equals(docName)) {
                    ids.remove();
                }
            }
        }
    }
    
    private static Map<ActivityId, Activity> parseActivities(ParsingContext pc, List<Node> activityNodes) {
        int size = activityNodes.size();

        // Returns an immutable empty map for a document with no activities.
        if (size == 0)
            return Collections.emptyMap();

        Map<ActivityId, Activity> adfActivities = new HashMap<ActivityId, Activity>((int)(size/0.75f) + 1);

        for (Node activityNode : activityNodes) {
            Activity activity = ActivityXmlImpl.parse(pc, activityNode);

            if (activity != null) {
                ActivityId id = activity.getId();

                // Duplicates are reported only when warning logging is on, but the later activity
                // always replaces the earlier one.
                if ((adfActivities.get(id) != null) && LOG.isWarning()) {
                    final String location = XmlUtil.getLocation(LOG, pc);
                        LOG.warning("DUPLICATE_ACTIVITY", XmlUtil.addLocation(LOG, pc, id.toString(), location));
                }

                adfActivities.put(id, activity);
            }
        }

        return adfActivities;
    }

    private static List<String> parseResourceNames(ParsingContext pc, List<Node> nameNodes) {
        List<String> names = new ArrayList<String>(nameNodes.size());

        for (Node nameNode : nameNodes) {
            // Blank names are skipped. For a duplicate, the first occurrence keeps its position
            // and later ones are only logged.
            String name = XmlUtil.getNullifiedAndTrimmedNodeText(nameNode);

            if (name != null) {
                if (names.contains(name)) {
                    LOG.warning("DUPLICATE_RESOURCE_NAME", XmlUtil.addLocation(LOG, pc, name));
                } else {
                    names.add(name);
                }
            }
        }

        return names;
    }

    /**
     * Method to add a {@link TaskFlowDefinition} to a {@link MetadataResource} by
     * inserting its DOM node under the root node of this resource.
     */
        public boolean addTaskFlowDefinition(TaskFlowDefinition taskFlowDef) {
        // Returns false rather than throwing for every rejection.
        if (!checkModificationAllowed())    
        return false;

        ParsingContext pc = getParsingContext();

        if (taskFlowDef == null) {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_TASKFLOW");
            return false;
        }

        TaskFlowId id = taskFlowDef.getTaskFlowId();

        // does this ID already exist?
        if (mTaskFlowDefinitions.get(id) != null) {
            LOG.warning("DUPLICATE_TASKFLOW_ID", XmlUtil.addLocation(LOG, pc, id.getLocalTaskFlowId()));
            return false;
        }

        return XmlUtil.insertNode(pc, getNode(), taskFlowDef.getNode());
    }

    /**
     * Method to add a {@link TaskFlowDefinitionMobile} to a {@link MetadataResource}.
     * Only XML-backed task flow definitions are accepted.
     */
    public boolean addMobileTaskFlowDefinition(TaskFlowDefinitionMobile taskFlowDef) {
      // Returns false for a definition that is not XML-backed, because only XML definitions have a
      // DOM node to insert.
      if (taskFlowDef instanceof TaskFlowDefinitionXmlImpl){
        return addTaskFlowDefinition((TaskFlowDefinitionXmlImpl)taskFlowDef);  
      }
      return false;
    }
            

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Return true if the {@link MetadataResource} is mutable (parsed to support modifications)
     * @return TRUE if the resource is mutable
     */
    public boolean isMutable() {
        return getParsingContext().isMutable();
    }

    public boolean isMobile(){
        return mIsMobile;
    }
    
   /**
   * Returns the element factory for this resource, creating it on first use.
   */
    public AdfcElementFactory getElementFactory() {
        // Returns null when modification is not allowed. Otherwise the factory is created once
        // from this resource's context and document, then reused, including by copies made with
        // the copy constructor.
        if (!checkModificationAllowed())
        return null;

        if (mFactory == null)
            mFactory = new AdfcElementFactoryXmlImpl(getParsingContext(), getDocument(), performIntegrityValidation());

        return mFactory;
    }

    @Override
    public void dump(StringBuilder diag) {
        final String newline = "\n";

        diag.append("Name = ").append(getName()).append(newline);

        ParsingContext pc = getParsingContext();
        diag.append("Location = ").append(pc.getLocation()).append(newline);
        diag.append("Customized = ").append(pc.isCustomized()).append(newline);
        Map<TaskFlowId, TaskFlowDefinition> tfs = getTaskFlowDefinitions();
        
        diag.append("Contains ").append(newline);
        
        for (Map.Entry<TaskFlowId, TaskFlowDefinition> entry : tfs.entrySet()) {
            TaskFlowId key = entry.getKey();
            TaskFlowDefinition value = entry.getValue();

            diag.append("{").append(newline);
            diag.append("  TaskFlowId = ").append(key).append(newline);
            Map<ActivityId, Activity> activities = value.getActivities();
            ActivityId defaultActivityId = value.getDefaultActivityId();

            diag.append("  Default Activity ID = ").append(defaultActivityId).append(newline);
            
            for (Map.Entry<ActivityId, Activity> activityEntry : activities.entrySet()) {
                diag.append(String.format("  %s --> %s", activityEntry.getKey(), activityEntry.getValue())).append(newline);
            }

            diag.append("}").append(newline);
        }

        diag.append(newline);

        super.dump(diag);

        diag.append(newline);

        // Trims after the inherited dump has appended its part, so the whole buffer is compacted.
        diag.trimToSize();
    }

    @Override
    public void dump(DumpWriter dw) {
        StringBuilder sb = new StringBuilder();
        dump(sb);
        sb.trimToSize();
        dw.dump(sb.toString());
    }

    /**
     * Internal setter for the ADFc element factory.
     * @param factory
     */
    void setElementFactory(AdfcElementFactory factory) {
        mFactory = factory;
    }

    private Map<TaskFlowId,? extends TaskFlowDefinition> mTaskFlowDefinitions = Collections.emptyMap();
    private List<String> mResourceNames;
    private AdfcElementFactory mFactory;

    /**
     * List stored in a {@link ThreadLocal} that maintains the {@link TaskFlowId}s referenced in the
     * current {@link MetadataResource}.
     */
    @CodeSharingSafe("MutableStaticField")
    private static ThreadLocal<List<TaskFlowId>> sTaskFlowIds = new ThreadLocal<List<TaskFlowId>>();
    private boolean mIsMobile;
    
    private static final ADFLogger LOG = LogUtils.createADFLogger(MetadataResourceXmlImpl.class);
}
