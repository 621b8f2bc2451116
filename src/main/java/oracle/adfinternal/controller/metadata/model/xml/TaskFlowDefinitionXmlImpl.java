/*
 * Turns task-flow-definition and task-flow-template DOM elements into TaskFlowDefinitionXmlImpl
 * objects, and lets callers insert new activity elements into a parsed flow. parse settles the
 * flow's id, reads the template reference and UI info, and gathers the element's children into a
 * Content holder through parseContent. When a parsed template is supplied, getContentFor parses
 * the template's element again under the flow's id and Content.overlay lays the flow's own content
 * over it; then the default activity is checked and the Builder copies every value onto a new
 * instance. A template keeps its element and its own template, so getContentFor can walk the whole
 * template chain again for each flow that uses it.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.NamedParameter;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.Security;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TaskFlowDefinitionMobile;
import oracle.adf.controller.metadata.model.TaskFlowInputParameter;
import oracle.adf.controller.metadata.model.TaskFlowReentry;
import oracle.adf.controller.metadata.model.TransactionType;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.Visibility;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.bali.xml.dom.position.DomPositionFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of {@link TaskFlowDefinition} over a
 * <code>task-flow-definition</code> or <code>task-flow-template</code>
 * element.
 * <p>
 * A definition that references a template (<code>template-reference</code>)
 * holds the effective metadata: the template's activities, control-flow
 * rules, managed beans, parameters and settings, overlaid by the definition's
 * own. The template's elements are parsed again in the definition's parsing
 * context, so the inherited activities and rules carry the definition's
 * {@link TaskFlowId}. A template therefore keeps its element (and the
 * template it is based on) for the definitions that use it.
 */
public class TaskFlowDefinitionXmlImpl
  extends PageFlowXmlImpl
  implements TaskFlowDefinition, TaskFlowDefinitionMobile
{
  /**
   * Falls back to the superclass id when Builder.init could not settle one from the builder, the
   * parsing context or the id attribute.
   */
  @Override
  public TaskFlowId getTaskFlowId()
  {
    return (mTaskFlowId != null) ? mTaskFlowId : super.getTaskFlowId();
  }

  @Override
  public ActivityId getDefaultActivityId()
  {
    return mDefaultActivityId;
  }

  @Override
  public TaskFlowId getTemplateId()
  {
    return mTemplateId;
  }

  @Override
  public boolean isTemplate()
  {
    return mIsTemplate;
  }

  @Override
  public boolean isTrain()
  {
    return mTrain;
  }

  @Override
  public boolean usePageFragments()
  {
    return mUsePageFragments;
  }

  @Override
  public boolean isCritical()
  {
    return mCritical;
  }

  @Override
  public String getInitializer()
  {
    return mInitializer;
  }

  @Override
  public String getFinalizer()
  {
    return mFinalizer;
  }

  @Override
  public String getSavePointRestoreFinalizer()
  {
    return mSavePointRestoreFinalizer;
  }

  /**
   * The map is the unmodifiable view set up in Builder.init; it is empty, not null, when no
   * input-parameter-definition was parsed.
   */
  @Override
  public Map<String, TaskFlowInputParameter> getInputParameters()
  {
    return mInputParameters;
  }

  @Override
  public Map<String, NamedParameter> getReturnValues()
  {
    return mReturnValues;
  }

  @Override
  public TransactionType getTransactionType()
  {
    return mTransactionType;
  }

  @Override
  public boolean isNoSavePoint()
  {
    return mNoSavePoint;
  }

  @Override
  public DataControlScope getDataControlScope()
  {
    // parseDataControlScope returns null for an unknown value as well as when the element is
    // absent, so both cases report SHARED; getEffectiveContent passes the raw null on to
    // templates' users, where the same default applies again.
    return (mDataControlScope == null) ? DataControlScope.SHARED : mDataControlScope;
  }

  @Override
  public String getPageFlowScopeBehavior()
  {
    return mPageFlowScopeBehavior;
  }

  @Override
  public TaskFlowReentry getTaskFlowReentry()
  {
    return mTaskFlowReentry;
  }

  @Override
  public Visibility getVisibility()
  {
    return mVisibility;
  }

  /**
   * Before an id is settled the id attribute is shown instead, and String.valueOf prints "null"
   * when that is missing too.
   */
  @Override
  public String toString()
  {
    TaskFlowId id = getTaskFlowId();
    return (id == null) ? String.valueOf(getIdAttribute()) : id.toString();
  }

  // ---------------------------------------------------------------- parsing

  /**
   * Reads the task flow id of a <code>task-flow-definition</code> or
   * <code>task-flow-template</code> element: the document name and the
   * element's <code>id</code> attribute.
   * @param docName name of the document holding the element
   * @param location location of the document, for messages
   * @param node the element
   * @return the id, or null (with a warning) when the element has no valid id
   */
  public static TaskFlowId parseTaskFlowId(String docName, String location, Node node)
  {
    String id = XmlUtil.nullifyAndTrim(XmlUtil.getAttributeText(node, XmlTokens.ID_ATTRIBUTE));

    // A TaskFlowId needs both parts, so a missing document name fails the same way as a missing id
    // attribute.
    if (id == null || docName == null)
    {
      // The context is built only for the message, and only when warnings are logged, so the
      // silent path costs nothing extra.
      if (LOG.isWarning())
      {
        ParsingContext pc = new ParsingContext(docName, null, location, false);
        LOG.warning("PARSE_NULL_VALUE",
                    XmlUtil.addLocation(LOG, pc, node.getNodeName(), XmlTokens.ID_ATTRIBUTE));
      }
      return null;
    }

    try
    {
      // The TaskFlowId constructor may reject the pair; that becomes a warning plus a finest-level
      // stack trace, and the caller gets null rather than an exception.
      return new TaskFlowId(docName, id);
    }
    catch (IllegalArgumentException iaex)
    {
      if (LOG.isWarning())
      {
        ParsingContext pc = new ParsingContext(docName, null, location, false);
        LOG.warning("PARSE_INVALID_VALUE",
                    XmlUtil.addLocation(LOG, pc, node.getNodeName(), id));
      }
      LOG.finest(iaex);
      return null;
    }
  }

  /**
   * Parses an <code>exception-handler</code> element, whose text is the id of
   * an activity of the page flow being parsed.
   * @param pc parsing context of the page flow (its task flow id is null for
   *           the unbounded page flow)
   * @param node the <code>exception-handler</code> element
   * @return the activity id, or null (with a warning) when it is missing or invalid
   */
  public static ActivityId parseExceptionHandler(ParsingContext pc, Node node)
  {
    String id = XmlUtil.getNullifiedAndTrimmedNodeText(node);

    if (id == null)
    {
      // With no node, or a node without a parent, the message names adfc-config as the enclosing
      // element.
      Node parent = (node == null) ? null : node.getParentNode();
      String parentName = (parent == null) ? "adfc-config" : parent.getNodeName();
      LOG.warning("PARSE_NULL_VALUE",
                  XmlUtil.addLocation(LOG, pc, parentName, XmlTokens.EXCEPTION_HANDLER));
      return null;
    }

    // The activity id is built in pc's task flow, so a handler found in the unbounded page flow
    // gets a null task flow id.
    return parseActivityId(pc, id);
  }

  /**
   * Reads the <code>template-reference</code> child (<code>document</code>
   * and <code>id</code>) of a task flow element. A missing document means the
   * document being parsed; document names are given a leading '/'.
   * @param pc the parsing context of the task flow
   * @param node the <code>task-flow-definition</code> or
   *             <code>task-flow-template</code> element
   * @return the template id, or null when there is no (valid) reference
   */
  public static TaskFlowId parseTemplateId(ParsingContext pc, Node node)
  {
    Node refNode = XmlUtil.getChildByName(node, XmlTokens.TEMPLATE_REFERENCE);

    if (refNode == null)
      return null;

    String id = XmlUtil.getNullifiedAndTrimmedNodeText(
                  XmlUtil.getChildByName(refNode, XmlTokens.ID));
    if (id == null)
    {
      LOG.warning("PARSE_NULL_VALUE",
                  XmlUtil.addLocation(LOG, pc, XmlTokens.TEMPLATE_REFERENCE, XmlTokens.ID));
      return null;
    }

    String document = XmlUtil.getNullifiedAndTrimmedNodeText(
                        XmlUtil.getChildByName(refNode, XmlTokens.DOCUMENT));
    // A reference without a document points into the document being parsed.
    if (document == null)
      document = pc.getDocumentName();

    // With no document from either place there is nothing to build an id from, and null is
    // returned without a warning.
    if (document == null)
      return null;

    // Names are made absolute, so "flows/base.xml" becomes "/flows/base.xml" and matches the form
    // of ids read elsewhere.
    if (document.charAt(0) != '/')
      document = '/' + document;

    try
    {
      return new TaskFlowId(document, id);
    }
    catch (IllegalArgumentException iaex)
    {
      // The message shows the rejected pair as document#id.
      LOG.warning("PARSE_INVALID_VALUE",
                  XmlUtil.addLocation(LOG, pc, XmlTokens.TEMPLATE_REFERENCE, document + "#" + id));
      LOG.finest(iaex);
      return null;
    }
  }

  /**
   * Parses a <code>task-flow-definition</code> or <code>task-flow-template</code>
   * element.
   * @param pc the parsing context; its task flow id is the id of the task
   *           flow (when it is null, the id is read from the element)
   * @param document the document holding the element
   * @param node the element
   * @param template the parsed template named by the element's
   *                 <code>template-reference</code>, or null to parse the
   *                 element on its own
   * @param skipIntegrityValidation true to skip the default-activity check
   * @return the task flow definition, or null when the element has no valid id
   * @throws oracle.adf.controller.metadata.ParsingException when the default
   *         activity is missing or is no activity of the task flow (not for
   *         templates, nor when validation is skipped)
   */
  public static TaskFlowDefinitionXmlImpl parse(ParsingContext pc,
                                                Document document,
                                                Node node,
                                                TaskFlowDefinitionXmlImpl template,
                                                boolean skipIntegrityValidation)
  {
    // A missing element is not an error here; the caller simply gets no definition.
    if (node == null)
      return null;

    ParsingContext tfPc = pc;
    TaskFlowId taskFlowId = pc.getTaskFlowId();

    // An id already in the context wins; otherwise it is read from the element and a new context
    // carries it, so every activity id parsed below belongs to this flow.
    if (taskFlowId == null)
    {
      taskFlowId = parseTaskFlowId(pc.getDocumentName(), pc.getLocation(), node);
      if (taskFlowId == null)
        return null;

      tfPc = new ParsingContext.Builder(pc).taskFlowId(taskFlowId).build();
    }

    // Template or definition is decided only by the element name.
    boolean isTemplate = node.getNodeName().equals(XmlTokens.TASK_FLOW_TEMPLATE);
    TaskFlowId templateId = parseTemplateId(tfPc, node);
    UIInfo uiInfo = UIInfoXmlImpl.parse(tfPc, node);
    Content content = parseContent(tfPc, node);

    if (template != null)
    {
      // The template's content is produced again in this flow's context, so inherited activities
      // and rules are keyed by this flow's id before the two are merged.
      content = Content.overlay(tfPc, template.getContentFor(tfPc), content);
    }
    else if ((templateId != null) && LOG.isFine())
    {
      LOG.fine("ADFc: parsing task flow " + taskFlowId + " without its template " + templateId);
    }

    TaskFlowReentry reentry = content.mReentry;
    // A reentry setting from neither the flow nor its template falls back to the document-wide
    // default.
    if (reentry == null)
      reentry = TaskFlowReentryXmlImpl.getDefaultReentry(tfPc, document);

    // The check is skipped for templates, when asked, and when a template is referenced but not
    // supplied, since the default activity may live in that template; for example, a flow with
    // template-reference but no template passed and no default-activity returns without an
    // exception.
    if (!isTemplate && !skipIntegrityValidation && ((templateId == null) || (template != null)))
    {
      checkDefaultActivity(tfPc, content, taskFlowId);
    }

    TaskFlowDefinitionXmlImpl.Builder builder = new TaskFlowDefinitionXmlImpl.Builder();
    builder.taskFlowId(taskFlowId)
           .templateId(templateId)
           .template(template)
           .isTemplate(isTemplate)
           .templateNode(isTemplate ? node : null)
           .defaultActivityId(content.mDefaultActivityId)
           .initializer(content.mInitializer)
           .finalizer(content.mFinalizer)
           .savePointRestoreFinalizer(content.mSavePointRestoreFinalizer)
           .inputParameters(content.mInputParameters)
           .returnValues(content.mReturnValues)
           .transactionType(content.mTransactionType)
           .noSavePoint(content.mNoSavePoint)
           .dataControlScope(content.mDataControlScope)
           .critical(content.mCritical)
           .train(content.mTrain)
           .usePageFragments(content.mUsePageFragments)
           .pageFlowScopeBehavior(content.mPageFlowScopeBehavior)
           .taskFlowReentry(reentry)
           .visibility(content.mVisibility);

    builder.activities(content.mActivities);
    builder.controlFlowRules(content.mRules)
           .beans(content.mBeans)
           .exceptionHandler(content.mExceptionHandler)
           .security(content.mSecurity);
    builder.uiInfo(uiInfo);
    builder.performIntegrityValidation(!skipIntegrityValidation)
           .parsingContext(tfPc);

    // Node and document are passed to the builder only for a mutable context; a non-mutable parse,
    // such as a template parsed again in getContentFor, does not hand them on.
    if (tfPc.isMutable())
    {
      builder.node(node)
             .document(document);
    }

    TaskFlowDefinitionXmlImpl definition = builder.build();
    // Runs after build because the finished definition itself is passed in along with the merged
    // rules.
    definition.setUpPageFlow(content.mRules.values(), definition);

    return definition;
  }

  /**
   * Creates an empty <code>task-flow-definition</code> element with the given id.
   * @return the element, or null when it cannot be created
   */
  public static Node createTaskFlowDefinitionNode(ParsingContext pc,
                                                  Document document,
                                                  String localTaskFlowId)
  {
    // Returns null when the element cannot be made or the id cannot be set, logging a severe
    // message in the second case.
    Node node = XmlUtil.createNode(document, XmlTokens.TASK_FLOW_DEFINITION);
    if (node == null)
      return null;

    if (!XmlUtil.setAttributeText(node, XmlTokens.ID_ATTRIBUTE, localTaskFlowId))
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_TASKFLOW_ID");
      return null;
    }

    return node;
  }

  /**
   * Fails in two ways: no default activity at all, or a default activity whose id is not a key of
   * the merged activities; for example default-activity start with only view1 defined throws
   * DEFAULT_ACTIVITY_DOES_NOT_EXIST naming start. An id that parseActivityId rejected arrives here
   * as null and counts as missing.
   */
  private static void checkDefaultActivity(ParsingContext pc, Content content, TaskFlowId taskFlowId)
  {
    ActivityId defaultId = content.mDefaultActivityId;

    if (defaultId == null)
    {
      throw XmlUtil.createAndLogParsingException(pc,
                                                 ExceptionKey.CANNOT_FIND_DEFAULT_ACTIVITY,
                                                 null,
                                                 taskFlowId);
    }

    // Because content is the merged one, a default activity inherited from a template satisfies
    // this test.
    if (content.mActivities.get(defaultId) == null)
    {
      throw XmlUtil.createAndLogParsingException(pc,
                                                 ExceptionKey.DEFAULT_ACTIVITY_DOES_NOT_EXIST,
                                                 null,
                                                 defaultId.getLocalActivityId(),
                                                 taskFlowId);
    }
  }

  /**
   * The local id is paired with pc's task flow id; a rejected pair becomes a warning and null
   * instead of an exception.
   */
  private static ActivityId parseActivityId(ParsingContext pc, String id)
  {
    try
    {
      return new ActivityId(pc.getTaskFlowId(), id);
    }
    catch (IllegalArgumentException iaex)
    {
      LOG.warning("PARSE_ACTIVITY_ID_FAIL", XmlUtil.addLocation(LOG, pc, id));
      LOG.finest(iaex);
      return null;
    }
  }

  /**
   * Parses the children of a task flow element (everything but the template
   * reference), in the given parsing context.
   */
  private static Content parseContent(ParsingContext pc, Node node)
  {
    // One pass over the element children: activities, rules and beans are only collected during
    // the loop and parsed after it, while every other child is read at once. For single values, a
    // later element of the same name overwrites an earlier one.
    Content content = new Content();
    List<Node> activityNodes = new ArrayList<Node>();
    List<Node> ruleNodes = new ArrayList<Node>();
    List<Node> beanNodes = new ArrayList<Node>();
    String elementName = node.getNodeName();

    NodeList kids = node.getChildNodes();
    int count = kids.getLength();

    for (int i = 0; i < count; i++)
    {
      Node kid = kids.item(i);
      if (kid.getNodeType() != Node.ELEMENT_NODE)
        continue;

      String name = kid.getNodeName();

      if (name.equals(XmlTokens.DEFAULT_ACTIVITY))
      {
        // An empty default-activity logs a warning and leaves the id null, so checkDefaultActivity
        // later reports it as missing.
        String id = XmlUtil.getNullifiedAndTrimmedNodeText(kid);
        if (id == null)
          LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, elementName, name));
        else
          content.mDefaultActivityId = parseActivityId(pc, id);
      }
      else if (name.equals(XmlTokens.CONTROL_FLOW_RULE))
      {
        ruleNodes.add(kid);
      }
      else if (name.equals(XmlTokens.MANAGED_BEAN))
      {
        beanNodes.add(kid);
      }
      else if (ActivityParsingLogicFactory.isValidActivityType(name))
      {
        activityNodes.add(kid);
      }
      else if (name.equals(XmlTokens.INPUT_PARAMETER_DEFINITION))
      {
        // Parameters with a duplicate name replace the earlier one after a warning.
        TaskFlowInputParameter param = TaskFlowInputParameterXmlImpl.parse(pc, kid);
        if (param != null)
          putParameter(pc, content.mInputParameters, param.getName(), param, name);
      }
      else if (name.equals(XmlTokens.RETURN_VALUE_DEFINITION))
      {
        NamedParameter param = NamedParameterXmlImpl.parse(pc, kid);
        if (param != null)
          putParameter(pc, content.mReturnValues, param.getName(), param, name);
      }
      else if (name.equals(XmlTokens.INITIALIZER))
      {
        content.mInitializer = XmlUtil.getNullifiedAndTrimmedNodeText(kid);
      }
      else if (name.equals(XmlTokens.FINALIZER))
      {
        content.mFinalizer = XmlUtil.getNullifiedAndTrimmedNodeText(kid);
      }
      else if (name.equals(XmlTokens.SAVE_POINT_RESTORE_FINALIZER))
      {
        content.mSavePointRestoreFinalizer = XmlUtil.getNullifiedAndTrimmedNodeText(kid);
      }
      else if (name.equals(XmlTokens.TRANSACTION))
      {
        parseTransaction(pc, kid, content);
      }
      else if (name.equals(XmlTokens.NO_SAVE_POINT))
      {
        // Like critical, train and use-page-fragments, the flag is set just by the element being
        // present; its content is not read.
        content.mNoSavePoint = true;
      }
      else if (name.equals(XmlTokens.DATA_CONTROL_SCOPE))
      {
        content.mDataControlScope = parseDataControlScope(pc, kid);
      }
      else if (name.equals(XmlTokens.CRITICAL))
      {
        content.mCritical = true;
      }
      else if (name.equals(XmlTokens.TRAIN))
      {
        content.mTrain = true;
      }
      else if (name.equals(XmlTokens.USE_PAGE_FRAGMENTS))
      {
        content.mUsePageFragments = true;
      }
      else if (name.equals(XmlTokens.PAGE_FLOW_SCOPE_BEHAVIOR))
      {
        // The setting is the name of the first child element when there is one, else the element
        // text; for example a single empty child element x yields "x".
        List<Element> behaviors = XmlUtil.getChildElements(kid);
        content.mPageFlowScopeBehavior = ((behaviors != null) && !behaviors.isEmpty())
                                         ? behaviors.get(0).getNodeName()
                                         : XmlUtil.getNullifiedAndTrimmedNodeText(kid);
      }
      else if (name.equals(XmlTokens.TASK_FLOW_REENTRY))
      {
        content.mReentry = TaskFlowReentryXmlImpl.parse(pc, kid);
      }
      else if (name.equals(XmlTokens.VISIBILITY))
      {
        content.mVisibility = VisibilityXmlImpl.parse(pc, kid);
      }
      else if (name.equals(XmlTokens.SECURITY))
      {
        content.mSecurity = SecurityXmlImpl.parse(pc, kid);
      }
      else if (name.equals(XmlTokens.EXCEPTION_HANDLER))
      {
        content.mExceptionHandler = parseExceptionHandler(pc, kid);
      }
      else if (name.equals(XmlTokens.TEMPLATE_REFERENCE) ||
               name.equals(XmlTokens.DESCRIPTION) ||
               name.equals(XmlTokens.DISPLAY_NAME) ||
               name.equals(XmlTokens.ICON))
      {
        // parsed separately
      }
      else if (name.equals(XmlTokens.PRIVILEGE_MAP) ||
               name.equals(XmlTokens.TASK_FLOW_HINT) ||
               name.equals(XmlTokens.METADATA))
      {
        // design-time and security-tooling metadata; nothing to do at run time
        if (LOG.isFinest())
          XmlUtil.log(LOG, Level.FINEST, pc, "ADFc: ignoring <" + name + "> in <" + elementName + ">");
      }
      else
      {
        // Unknown elements are reported and skipped, so parsing goes on.
        LOG.warning("PARSE_UNKNOWN_ELEMENT", XmlUtil.addLocation(LOG, pc, name, elementName));
      }
    }

    // Activities are parsed only after the loop, with the context already complete, whatever their
    // position among the other children.
    content.mActivities = parseActivities(pc, activityNodes);
    // The empty map means no earlier rules are merged in at this stage; inherited rules are
    // combined later in Content.overlay. Copying into a LinkedHashMap keeps Content's maps
    // insertion-ordered and open to put, whatever map the parser returns.
    content.mRules =
      new LinkedHashMap<ActivityId, ControlFlowRule>(
        ControlFlowRuleXmlImpl.parseAndCombineControlFlowRules(
          pc, ruleNodes, Collections.<ActivityId, ControlFlowRule>emptyMap()));
    content.mBeans =
      new LinkedHashMap<String, ManagedBean>(
        parseBeans(pc, beanNodes, Collections.<String, ManagedBean>emptyMap()));

    return content;
  }

  private static Map<ActivityId, Activity> parseActivities(ParsingContext pc, List<Node> nodes)
  {
    Map<ActivityId, Activity> activities = new LinkedHashMap<ActivityId, Activity>();

    for (Node activityNode : nodes)
    {
      Activity activity = ActivityXmlImpl.parse(pc, activityNode);
      // An activity that cannot be parsed is dropped without affecting the others.
      if (activity == null)
        continue;

      ActivityId id = activity.getId();
      // A duplicate id logs a warning and the later activity replaces the earlier one;
      // LinkedHashMap keeps the position of the first insertion.
      if ((activities.get(id) != null) && LOG.isWarning())
      {
        String location = XmlUtil.getLocation(LOG, pc);
        LOG.warning("DUPLICATE_ACTIVITY", XmlUtil.addLocation(LOG, pc, id.toString(), location));
      }
      activities.put(id, activity);
    }

    return activities;
  }

  private static <T> void putParameter(ParsingContext pc, Map<String, T> params,
                                       String name, T param, String elementName)
  {
    // Duplicates are reported but not rejected: the last parameter of a name wins.
    if (params.containsKey(name))
    {
      LOG.warning("DUPLICATE_PARAMETER", XmlUtil.addLocation(LOG, pc, name, elementName));
    }
    params.put(name, param);
  }

  private static void parseTransaction(ParsingContext pc, Node node, Content content)
  {
    // Each child element is matched against the TransactionType names; if several match, the last
    // one wins, and a no-save-point child sets the same flag as a top-level no-save-point element.
    for (Element kid : XmlUtil.getChildElements(node))
    {
      String name = kid.getNodeName();
      TransactionType type = null;

      for (TransactionType candidate : TransactionType.values())
      {
        if (candidate.getName().equals(name))
        {
          type = candidate;
          break;
        }
      }

      if (type != null)
        content.mTransactionType = type;
      else if (name.equals(XmlTokens.NO_SAVE_POINT))
        content.mNoSavePoint = true;
      else
        LOG.warning("PARSE_UNKNOWN_ELEMENT", XmlUtil.addLocation(LOG, pc, name, XmlTokens.TRANSACTION));
    }

    // The warning is raised only when no transaction type has been set on content at all.
    if (content.mTransactionType == null)
    {
      LOG.warning("PARSE_EMPTY_ELEMENT", XmlUtil.addLocation(LOG, pc, XmlTokens.TRANSACTION));
    }
  }

  private static DataControlScope parseDataControlScope(ParsingContext pc, Node node)
  {
    List<Element> kids = XmlUtil.getChildElements(node);
    // Read the same way as page-flow-scope-behavior: the first child element's name, else the
    // element text.
    String value = ((kids != null) && !kids.isEmpty())
                   ? kids.get(0).getNodeName()
                   : XmlUtil.getNullifiedAndTrimmedNodeText(node);

    for (DataControlScope scope : DataControlScope.values())
    {
      if (scope.getName().equals(value))
        return scope;
    }

    // String.valueOf lets a missing value appear as "null" in the message; returning null makes
    // getDataControlScope report SHARED.
    LOG.warning("PARSE_INVALID_VALUE",
                XmlUtil.addLocation(LOG, pc, XmlTokens.DATA_CONTROL_SCOPE, String.valueOf(value)));
    return null;
  }

  /**
   * Returns the effective content of this template for a task flow that uses
   * it: the template's element (and, before it, its own template) parsed in
   * the task flow's parsing context, so every activity id belongs to the
   * task flow. The parse is not mutable: the template's nodes belong to the
   * template's document.
   */
  private Content getContentFor(ParsingContext flowPc)
  {
    // The template's own context gives the template document and location, and only the task flow
    // id is swapped, so ids come out under the flow; with no template context the flow's context
    // is used.
    TaskFlowId flowId = flowPc.getTaskFlowId();
    ParsingContext templatePc = getParsingContext();
    ParsingContext pc = (templatePc == null)
                        ? new ParsingContext.Builder(flowPc).isMutable(false).build()
                        : new ParsingContext.Builder(templatePc)
                                            .taskFlowId(flowId)
                                            .isMutable(false)
                                            .build();

    // A template built without an element cannot be parsed again, so its stored metadata is
    // re-keyed instead.
    if (mTemplateNode == null)
    {
      // no element to parse again (the template was not parsed from a
      // task-flow-template element): hand out its effective content under
      // the task flow's activity ids
      if (LOG.isFine())
      {
        LOG.fine("ADFc: template " + getTaskFlowId() + " has no element; using its parsed metadata for " +
                 flowId);
      }
      return getEffectiveContent(flowId);
    }

    // Parsing the template's element again in pc creates fresh activities whose ids already belong
    // to the flow.
    Content own = parseContent(pc, mTemplateNode);

    if (mTemplate == null)
      return own;

    // flowPc, not pc, is passed up the chain, so each template level builds its context from its
    // own parsing context; for flow F using T1 based on T2 the result is overlay(T2 for F, T1 for
    // F), and parse then lays F's own content on top.
    return Content.overlay(pc, mTemplate.getContentFor(flowPc), own);
  }

  /**
   * Builds Content from this definition's parsed state; only map keys, the default activity and
   * the exception handler are re-keyed to flowId, while the Activity and rule values are the same
   * objects, still carrying their original ids.
   */
  private Content getEffectiveContent(TaskFlowId flowId)
  {
    Content content = new Content();

    for (Map.Entry<ActivityId, Activity> entry : getActivities().entrySet())
      content.mActivities.put(rekey(entry.getKey(), flowId), entry.getValue());

    for (Map.Entry<ActivityId, ControlFlowRule> entry : getControlFlowRules().entrySet())
      content.mRules.put(rekey(entry.getKey(), flowId), entry.getValue());

    content.mBeans.putAll(getManagedBeans());
    content.mInputParameters.putAll(mInputParameters);
    content.mReturnValues.putAll(mReturnValues);
    content.mDefaultActivityId = rekey(mDefaultActivityId, flowId);
    content.mExceptionHandler = rekey(getExceptionHandlerId(), flowId);
    content.mInitializer = mInitializer;
    content.mFinalizer = mFinalizer;
    content.mSavePointRestoreFinalizer = mSavePointRestoreFinalizer;
    content.mTransactionType = mTransactionType;
    content.mNoSavePoint = mNoSavePoint;
    // The raw field is copied, so a null scope stays null here rather than becoming SHARED.
    content.mDataControlScope = mDataControlScope;
    content.mCritical = mCritical;
    content.mTrain = mTrain;
    content.mUsePageFragments = mUsePageFragments;
    content.mPageFlowScopeBehavior = mPageFlowScopeBehavior;
    content.mReentry = mTaskFlowReentry;
    content.mVisibility = mVisibility;
    content.mSecurity = getSecurity();
    return content;
  }

  /**
   * Keeps the local part and swaps the flow: template T's view1 becomes F's view1 for flow F; a
   * null id or null flow id passes through unchanged.
   */
  private static ActivityId rekey(ActivityId id, TaskFlowId flowId)
  {
    if ((id == null) || (flowId == null))
      return id;

    return new ActivityId(flowId, id.getLocalActivityId());
  }

  /**
   * The metadata parsed from the children of a task flow element.
   */
  private static final class Content
  {
    /**
     * Overlays a task flow's own content on inherited (template) content:
     * maps are merged with the task flow's entries winning, rules from the
     * same activity are combined, single values and settings are inherited
     * unless the task flow gives its own.
     */
    static Content overlay(ParsingContext pc, Content base, Content own)
    {
      Content merged = new Content();

      merged.mActivities.putAll(base.mActivities);
      // Putting own after base makes the flow's activity replace a template activity with the same
      // id.
      merged.mActivities.putAll(own.mActivities);

      merged.mRules.putAll(base.mRules);
      for (Map.Entry<ActivityId, ControlFlowRule> entry : own.mRules.entrySet())
      {
        // Rules of the same source activity are combined; when combination yields null the flow's
        // own rule replaces the inherited one.
        ControlFlowRule inherited = merged.mRules.get(entry.getKey());
        ControlFlowRule rule = entry.getValue();

        if (inherited != null)
        {
          ControlFlowRule combined =
            ControlFlowRuleXmlImpl.combineControlFlowRules(pc, inherited, rule);
          if (combined != null)
            rule = combined;
        }
        merged.mRules.put(entry.getKey(), rule);
      }

      merged.mBeans.putAll(base.mBeans);
      merged.mBeans.putAll(own.mBeans);
      merged.mInputParameters.putAll(base.mInputParameters);
      merged.mInputParameters.putAll(own.mInputParameters);
      merged.mReturnValues.putAll(base.mReturnValues);
      merged.mReturnValues.putAll(own.mReturnValues);

      merged.mDefaultActivityId = pick(own.mDefaultActivityId, base.mDefaultActivityId);
      merged.mExceptionHandler = pick(own.mExceptionHandler, base.mExceptionHandler);
      merged.mInitializer = pick(own.mInitializer, base.mInitializer);
      merged.mFinalizer = pick(own.mFinalizer, base.mFinalizer);
      merged.mSavePointRestoreFinalizer = pick(own.mSavePointRestoreFinalizer,
                                               base.mSavePointRestoreFinalizer);
      merged.mTransactionType = pick(own.mTransactionType, base.mTransactionType);
      merged.mDataControlScope = pick(own.mDataControlScope, base.mDataControlScope);
      merged.mPageFlowScopeBehavior = pick(own.mPageFlowScopeBehavior, base.mPageFlowScopeBehavior);
      merged.mReentry = pick(own.mReentry, base.mReentry);
      merged.mVisibility = pick(own.mVisibility, base.mVisibility);

      // Flags are combined with OR, so a flow cannot switch off a flag its template sets: a
      // critical template makes every flow based on it critical.
      merged.mNoSavePoint = own.mNoSavePoint || base.mNoSavePoint;
      merged.mCritical = own.mCritical || base.mCritical;
      merged.mTrain = own.mTrain || base.mTrain;
      merged.mUsePageFragments = own.mUsePageFragments || base.mUsePageFragments;

      // Security is merged when both sides have it, else whichever side is present is kept.
      if ((base.mSecurity != null) && (own.mSecurity != null))
        merged.mSecurity = base.mSecurity.merge(own.mSecurity);
      else
        merged.mSecurity = pick(own.mSecurity, base.mSecurity);

      return merged;
    }

    private static <T> T pick(T own, T inherited)
    {
      return (own != null) ? own : inherited;
    }

    /**
     * The maps start empty and mutable, so overlay and getEffectiveContent can put into a fresh
     * Content directly.
     */
    Map<ActivityId, Activity> mActivities = new LinkedHashMap<ActivityId, Activity>();
    Map<ActivityId, ControlFlowRule> mRules = new LinkedHashMap<ActivityId, ControlFlowRule>();
    Map<String, ManagedBean> mBeans = new LinkedHashMap<String, ManagedBean>();
    Map<String, TaskFlowInputParameter> mInputParameters =
      new LinkedHashMap<String, TaskFlowInputParameter>();
    Map<String, NamedParameter> mReturnValues = new LinkedHashMap<String, NamedParameter>();
    ActivityId mDefaultActivityId;
    ActivityId mExceptionHandler;
    String mInitializer;
    String mFinalizer;
    String mSavePointRestoreFinalizer;
    TransactionType mTransactionType;
    boolean mNoSavePoint;
    DataControlScope mDataControlScope;
    boolean mCritical;
    boolean mTrain;
    boolean mUsePageFragments;
    String mPageFlowScopeBehavior;
    TaskFlowReentry mReentry;
    Visibility mVisibility;
    Security mSecurity;
  }

  // ---------------------------------------------------------- modification

  /**
   * Adds an activity to this task flow, with its element placed just after
   * the element of an existing activity.
   * @return true if the activity was added
   */
  public boolean addActivityAfter(String activityId, String type, Activity activity,
                                  Activity afterActivityRef)
  {
    // Returns false without touching the DOM when the reference activity is not usable.
    Node refNode = getActivityNode(afterActivityRef);
    if (refNode == null)
      return false;

    return addActivity(activityId, type, activity, DomPositionFactory.after(refNode));
  }

  /**
   * Adds an activity to this task flow, with its element placed just before
   * the element of an existing activity.
   * @return true if the activity was added
   */
  public boolean addActivityBefore(String activityId, String type, Activity activity,
                                   Activity beforeActivityRef)
  {
    // Same checks as addActivityAfter; only the position relative to the reference element
    // differs.
    Node refNode = getActivityNode(beforeActivityRef);
    if (refNode == null)
      return false;

    return addActivity(activityId, type, activity, DomPositionFactory.before(refNode));
  }

  /**
   * @return the element of a reference activity when it is a child of this
   *         task flow's element, otherwise null (with a message)
   */
  private Node getActivityNode(Activity reference)
  {
    // Nothing is looked up when checkModificationAllowed reports false.
    if (!checkModificationAllowed())
      return null;

    ParsingContext pc = getParsingContext();

    if (reference == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_ACTIVITY_METADATA");
      return null;
    }

    Node refNode = reference.getNode();
    // Only a direct child of this flow's element is accepted, so an activity of another flow, or
    // one with no element, is rejected with a severe message.
    if ((refNode == null) || (refNode.getParentNode() != getNode()))
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CANNOT_FIND_ACTIVITY", reference.getIdAttribute());
      return null;
    }

    return refNode;
  }

  // ---------------------------------------------------------- construction

  protected TaskFlowDefinitionXmlImpl()
  {
    super();
  }

  /**
   * Copy constructor.
   */
  protected TaskFlowDefinitionXmlImpl(TaskFlowDefinitionXmlImpl taskFlow)
  {
    // References are shared with the source: the parameter maps, template and template element are
    // assigned, not copied.
    super(taskFlow);
    mTaskFlowId = taskFlow.mTaskFlowId;
    mTemplateId = taskFlow.mTemplateId;
    mTemplate = taskFlow.mTemplate;
    mTemplateNode = taskFlow.mTemplateNode;
    mIsTemplate = taskFlow.mIsTemplate;
    mDefaultActivityId = taskFlow.mDefaultActivityId;
    mInitializer = taskFlow.mInitializer;
    mFinalizer = taskFlow.mFinalizer;
    mSavePointRestoreFinalizer = taskFlow.mSavePointRestoreFinalizer;
    mInputParameters = taskFlow.mInputParameters;
    mReturnValues = taskFlow.mReturnValues;
    mTransactionType = taskFlow.mTransactionType;
    mNoSavePoint = taskFlow.mNoSavePoint;
    mDataControlScope = taskFlow.mDataControlScope;
    mCritical = taskFlow.mCritical;
    mTrain = taskFlow.mTrain;
    mUsePageFragments = taskFlow.mUsePageFragments;
    mPageFlowScopeBehavior = taskFlow.mPageFlowScopeBehavior;
    mTaskFlowReentry = taskFlow.mTaskFlowReentry;
    mVisibility = taskFlow.mVisibility;
  }

  private TaskFlowId mTaskFlowId;
  private TaskFlowId mTemplateId;
  /**
   * The parsed template this definition was built from; a template keeps it so getContentFor can
   * climb to the template it is based on.
   */
  private TaskFlowDefinitionXmlImpl mTemplate;
  /**
   * Set only for templates; parsed again, read-only, for each flow that uses this template.
   */
  private Node mTemplateNode;
  private boolean mIsTemplate;
  private ActivityId mDefaultActivityId;
  private String mInitializer;
  private String mFinalizer;
  private String mSavePointRestoreFinalizer;
  /**
   * Starts as an empty map so a definition built without parameters never returns null.
   */
  private Map<String, TaskFlowInputParameter> mInputParameters = Collections.emptyMap();
  private Map<String, NamedParameter> mReturnValues = Collections.emptyMap();
  private TransactionType mTransactionType;
  private boolean mNoSavePoint;
  private DataControlScope mDataControlScope;
  private boolean mCritical;
  private boolean mTrain;
  private boolean mUsePageFragments;
  private String mPageFlowScopeBehavior;
  private TaskFlowReentry mTaskFlowReentry;
  private Visibility mVisibility;

  private static final ADFLogger LOG = LogUtils.createADFLogger(TaskFlowDefinitionXmlImpl.class);

  /**
   * Builds {@link TaskFlowDefinitionXmlImpl} instances. When no task flow id
   * is given, it is taken from the parsing context, or else made from the
   * context's document name and the element's <code>id</code> attribute.
   */
  public static class Builder
    extends PageFlowXmlImpl.Builder
  {
    public Builder()
    {
      super();
    }

    public TaskFlowDefinitionXmlImpl.Builder taskFlowId(TaskFlowId taskFlowId)
    {
      mTaskFlowId = taskFlowId;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder templateId(TaskFlowId templateId)
    {
      mTemplateId = templateId;
      return this;
    }

    /**
     * @param template the parsed template the definition is based on; a
     *                 template keeps it for the definitions that use it
     */
    public TaskFlowDefinitionXmlImpl.Builder template(TaskFlowDefinitionXmlImpl template)
    {
      mTemplate = template;
      return this;
    }

    /**
     * @param templateNode the <code>task-flow-template</code> element, kept
     *                     to be parsed again for the definitions that use it
     */
    public TaskFlowDefinitionXmlImpl.Builder templateNode(Node templateNode)
    {
      mTemplateNode = templateNode;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder isTemplate(boolean isTemplate)
    {
      mIsTemplate = isTemplate;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder defaultActivityId(ActivityId defaultActivityId)
    {
      mDefaultActivityId = defaultActivityId;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder initializer(String initializer)
    {
      mInitializer = initializer;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder finalizer(String finalizer)
    {
      mFinalizer = finalizer;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder savePointRestoreFinalizer(String finalizer)
    {
      mSavePointRestoreFinalizer = finalizer;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder inputParameters(Map<String, TaskFlowInputParameter> inputs)
    {
      mInputParameters = inputs;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder returnValues(Map<String, NamedParameter> returnValues)
    {
      mReturnValues = returnValues;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder transactionType(TransactionType transactionType)
    {
      mTransactionType = transactionType;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder noSavePoint(boolean noSavePoint)
    {
      mNoSavePoint = noSavePoint;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder dataControlScope(DataControlScope scope)
    {
      mDataControlScope = scope;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder critical(boolean critical)
    {
      mCritical = critical;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder train(boolean train)
    {
      mTrain = train;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder usePageFragments(boolean usePageFragments)
    {
      mUsePageFragments = usePageFragments;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder pageFlowScopeBehavior(String behavior)
    {
      mPageFlowScopeBehavior = behavior;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder taskFlowReentry(TaskFlowReentry reentry)
    {
      mTaskFlowReentry = reentry;
      return this;
    }

    public TaskFlowDefinitionXmlImpl.Builder visibility(Visibility visibility)
    {
      mVisibility = visibility;
      return this;
    }

    @Override
    public TaskFlowDefinitionXmlImpl build()
    {
      // A fresh instance is filled by init, which subclasses can reuse with their own instance.
      TaskFlowDefinitionXmlImpl built = new TaskFlowDefinitionXmlImpl();
      init(built);
      return built;
    }

    protected void init(TaskFlowDefinitionXmlImpl built)
    {
      // Runs before the lookups below, which read the parsing context and id attribute back from
      // built.
      super.init(built);

      TaskFlowId taskFlowId = mTaskFlowId;
      ParsingContext pc = built.getParsingContext();

      // The id is resolved in order: the one given to the builder, then the context's, then the
      // document name plus the id attribute; a rejected pair leaves it null, and getTaskFlowId
      // then falls back to the superclass.
      if ((taskFlowId == null) && (pc != null))
      {
        taskFlowId = pc.getTaskFlowId();

        String id = built.getIdAttribute();
        if ((taskFlowId == null) && (id != null) && (pc.getDocumentName() != null))
        {
          try
          {
            taskFlowId = new TaskFlowId(pc.getDocumentName(), id);
          }
          catch (IllegalArgumentException iaex)
          {
            LOG.finest(iaex);
          }
        }
      }

      built.mTaskFlowId = taskFlowId;
      built.mTemplateId = mTemplateId;
      built.mTemplate = mTemplate;
      built.mTemplateNode = mTemplateNode;
      built.mIsTemplate = mIsTemplate;
      built.mDefaultActivityId = mDefaultActivityId;
      built.mInitializer = mInitializer;
      built.mFinalizer = mFinalizer;
      built.mSavePointRestoreFinalizer = mSavePointRestoreFinalizer;
      // These are unmodifiable views, not copies, so the builder's maps must not be changed after
      // build.
      built.mInputParameters = Collections.unmodifiableMap(mInputParameters);
      built.mReturnValues = Collections.unmodifiableMap(mReturnValues);
      built.mTransactionType = mTransactionType;
      built.mNoSavePoint = mNoSavePoint;
      built.mDataControlScope = mDataControlScope;
      built.mCritical = mCritical;
      built.mTrain = mTrain;
      built.mUsePageFragments = mUsePageFragments;
      built.mPageFlowScopeBehavior = mPageFlowScopeBehavior;
      built.mTaskFlowReentry = mTaskFlowReentry;
      built.mVisibility = mVisibility;
    }

    private TaskFlowId mTaskFlowId;
    private TaskFlowId mTemplateId;
    private TaskFlowDefinitionXmlImpl mTemplate;
    private Node mTemplateNode;
    private boolean mIsTemplate;
    private ActivityId mDefaultActivityId;
    private String mInitializer;
    private String mFinalizer;
    private String mSavePointRestoreFinalizer;
    private Map<String, TaskFlowInputParameter> mInputParameters = Collections.emptyMap();
    private Map<String, NamedParameter> mReturnValues = Collections.emptyMap();
    private TransactionType mTransactionType;
    private boolean mNoSavePoint;
    private DataControlScope mDataControlScope;
    private boolean mCritical;
    private boolean mTrain;
    private boolean mUsePageFragments;
    private String mPageFlowScopeBehavior;
    private TaskFlowReentry mTaskFlowReentry;
    private Visibility mVisibility;
  }
}
