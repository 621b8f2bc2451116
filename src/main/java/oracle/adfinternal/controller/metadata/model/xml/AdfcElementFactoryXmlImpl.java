/*
 * Creates controller metadata objects (views, control flow rules and cases, method calls, routers,
 * managed beans, parameters and more), each backed by a new DOM node made in one shared Document.
 * A typical create method checks that the parsing context is mutable, normalizes its string
 * arguments with XmlUtil.nullifyAndTrim, and rejects missing required values by logging a severe
 * message and returning null. It then asks the matching XmlImpl class to make the node and fills
 * that class's Builder with the values plus the shared document, parsing context, node and
 * integrity-validation flag before calling build. Mobile variants call the same private helpers as
 * their standard counterparts. Control flow rules are the one place where inputs are sorted: their
 * cases are split into lookup maps by action and outcome before the rule is built.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.AdfcElementFactory;
import oracle.adf.controller.metadata.model.Bookmark;
import oracle.adf.controller.metadata.model.ControlFlowCase;
import oracle.adf.controller.metadata.model.ControlFlowCaseMobile;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.ControlFlowRuleMobile;
import oracle.adf.controller.metadata.model.MethodCall;
import oracle.adf.controller.metadata.model.NamedParameter;
import oracle.adf.controller.metadata.model.Outcome;
import oracle.adf.controller.metadata.model.PageParameter;
import oracle.adf.controller.metadata.model.Parameter;
import oracle.adf.controller.metadata.model.ParentAction;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.Router;
import oracle.adf.controller.metadata.model.RouterCase;
import oracle.adf.controller.metadata.model.SavePointRestore;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TaskFlowDefinitionMobile;
import oracle.adf.controller.metadata.model.TaskFlowInputParameter;
import oracle.adf.controller.metadata.model.TaskFlowReentry;
import oracle.adf.controller.metadata.model.TaskFlowReturn;
import oracle.adf.controller.metadata.model.TrainStop;
import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.controller.metadata.model.UrlView;
import oracle.adf.controller.metadata.model.ValueMapping;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.controller.metadata.model.Visibility;
import oracle.adf.controller.metadata.model.VisibilityType;
import oracle.adf.controller.metadata.model.beans.CollectionEntry;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;
import oracle.adf.controller.metadata.model.beans.ManagedProperty;
import oracle.adf.controller.metadata.model.beans.MapEntry;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.metadata.model.beans.xml.CollectionEntryXmlImpl;
import oracle.adfinternal.controller.metadata.model.beans.xml.ManagedBeanXmlImpl;
import oracle.adfinternal.controller.metadata.model.beans.xml.ManagedPropertyXmlImpl;
import oracle.adfinternal.controller.metadata.model.beans.xml.MapEntryXmlImpl;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.diagnostic.LoggingLinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *
 * The XDM internal implementation of the <code>AdfcElementFactory</code>
 * interface.
 */
public class AdfcElementFactoryXmlImpl implements AdfcElementFactory
  {
  /**
   * Protected, so instances come from this package or from a subclass. The three arguments are
   * stored as given and passed to every builder this factory fills, so all created objects share
   * one document, one parsing context and one validation setting.
   */
  protected AdfcElementFactoryXmlImpl(ParsingContext pc, 
                                      Document document,
                                      boolean performIntegrityValidation)
    {
    mParsingContext = pc;
    mDocument = document;
    mPerformIntegrityValidation = performIntegrityValidation;
    }

  /**
   * Gate used before any node is created. It returns true when the parsing context reports it is
   * mutable. Otherwise it logs DTRT_RESOURCE_NOT_MUTABLE at SEVERE and returns false, and callers
   * then return null without touching the document.
   */
  private boolean checkModificationAllowed()
    {
    if (mParsingContext.isMutable())
      return true;
    XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                "DTRT_RESOURCE_NOT_MUTABLE");
    return false;
    }

  /**
   * Requires a name. The same normalized name is written into the DOM node and into the builder,
   * so the object and its node agree.
   */
  public TaskFlowInputParameter createTaskFlowInputParameter(String name)
    {
    if (!checkModificationAllowed())
      return null;

    ParsingContext pc = mParsingContext;
    
    // The null check below tests the value returned by nullifyAndTrim, not the raw argument, so
    // the node and the builder both receive that returned value.
    name = XmlUtil.nullifyAndTrim(name);
    if (name == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, 
                  "DTRT_NULL_PARAMETER_NAME");
      return null;
    }

    // The node is created before the builder, because the builder needs the node.
    Node paramNode = 
      TaskFlowInputParameterXmlImpl.createTaskFlowInputParameterNode(pc, 
                                                                     mDocument, 
                                                                     name);
    TaskFlowInputParameterXmlImpl.Builder builder =
      new TaskFlowInputParameterXmlImpl.Builder();
    builder.name(name).
            performIntegrityValidation(mPerformIntegrityValidation).
            parsingContext(pc).
            node(paramNode).
            document(mDocument);
    return builder.build();  

    }

  /**
   * Both the name and the value expression are required. If either is null after normalization,
   * one combined message is logged and null is returned.
   */
  public UrlParameter createUrlParameter(String name, String valueExpression)
    {
    if (!checkModificationAllowed())
      return null;

    name = XmlUtil.nullifyAndTrim(name);
    valueExpression = XmlUtil.nullifyAndTrim(valueExpression);
    if ((name == null) || (valueExpression == null))
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
              "DTRT_NAME_VALUE_NOT_SPECIFIED");
      return null;
    }
    Node paramNode = 
      UrlParameterXmlImpl.createUrlParameterNode(mParsingContext, 
                                                 mDocument, 
                                                 name, 
                                                 valueExpression);
    UrlParameterXmlImpl.Builder builder = 
      new UrlParameterXmlImpl.Builder().name(name).
                                        value(valueExpression);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
            parsingContext(mParsingContext).
            node(paramNode).
            document(mDocument);
    return builder.build();    
    }

  /**
   * Takes no arguments, so the only way it can fail is the mutability check.
   */
  public Bookmark createBookmark()
    {
    if (!checkModificationAllowed())
      return null;

    ParsingContext pc = mParsingContext;
    Node bookmarkNode = BookmarkXmlImpl.createBookmarkNode(pc, mDocument);
    BookmarkXmlImpl.Builder builder = new BookmarkXmlImpl.Builder();
    builder.performIntegrityValidation(mPerformIntegrityValidation).
            parsingContext(pc).
            node(bookmarkNode).
            document(mDocument);
    return builder.build();
    }

  /**
   * Like createBookmark: it has no inputs to validate beyond the mutability check.
   */
  @Override
  public TrainStop createTrainStop()
    {
      if (!checkModificationAllowed())
          return null;

      Node trainStopNode = TrainStopXmlImpl.createTrainStopNode(mParsingContext, mDocument);
      TrainStopXmlImpl.Builder builder = new TrainStopXmlImpl.Builder();
      builder.performIntegrityValidation(mPerformIntegrityValidation).
              parsingContext(mParsingContext).
              node(trainStopNode).
              document(mDocument);
      return builder.build();
    }

  /**
   * Delegates to the shared helper. Its ControlFlowCaseXmlImpl result is returned as a
   * ControlFlowCase.
   */
  public ControlFlowCase createControlFlowCase(ActivityId toActivityId)
    {
    return createControlFlowCaseImpl(toActivityId);
    }

  /**
   * Uses the same helper as createControlFlowCase. It can return that result here only because
   * ControlFlowCaseXmlImpl is also a ControlFlowCaseMobile, so standard and mobile cases are the
   * same concrete type.
   */
  public ControlFlowCaseMobile createMobileControlFlowCase(ActivityId toActivityId)
    {
      return createControlFlowCaseImpl(toActivityId);
    }

  /**
   * Requires a non-null target. Only the local part of the activity id is written into the DOM
   * node, while the builder receives the full ActivityId object.
   */
  private ControlFlowCaseXmlImpl createControlFlowCaseImpl(ActivityId toActivityId)
    {
    if (!checkModificationAllowed())
      return null;

    if (toActivityId == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_NULL_TO_ACTIVITY_ID");
      return null;
    }
    Node cfCaseNode = 
      ControlFlowCaseXmlImpl.createControlCaseNode(mParsingContext, 
                                                   mDocument, 
                                                   toActivityId.getLocalActivityId());
    ControlFlowCaseXmlImpl.Builder builder = new ControlFlowCaseXmlImpl.Builder().targetActivityId(toActivityId);
	builder.performIntegrityValidation(mPerformIntegrityValidation).parsingContext(mParsingContext).node(cfCaseNode).document(mDocument);
    return builder.build();
    }

  /**
   * Accepts only cases created by this XML implementation, because the rule helper reads them as
   * ControlFlowCaseXmlImpl. A null list is passed through so the helper logs
   * DTRT_CASES_NOT_SPECIFIED. If any element is not a ControlFlowCaseXmlImpl, the method returns
   * null immediately, without logging and without the mutability check. A null element also fails
   * instanceof, so one null entry makes the whole call return null.
   */
  public ControlFlowRule createControlFlowRule(List<ControlFlowCase> cases)
    {
    if (cases == null)
      return createControlFlowRuleImpl(null);

    List<ControlFlowCaseXmlImpl> implCases =
      new ArrayList<ControlFlowCaseXmlImpl>(cases.size());
    for (ControlFlowCase cfCase: cases)
    {
	  if (cfCase instanceof ControlFlowCaseXmlImpl)
        implCases.add((ControlFlowCaseXmlImpl)cfCase);
      else
        return null;
    }
    return createControlFlowRuleImpl(implCases);
    }

  /**
   * Mobile twin of createControlFlowRule, with the same filtering and early null return. Both feed
   * the same helper, so rules and cases are interchangeable between the two APIs.
   */
  public ControlFlowRuleMobile createMobileControlFlowRule(List<ControlFlowCaseMobile> cases)
    {
      if (cases == null)
          return createControlFlowRuleImpl(null);

      List<ControlFlowCaseXmlImpl> implCases =
        new ArrayList<ControlFlowCaseXmlImpl>(cases.size());
      for (ControlFlowCaseMobile cfCase: cases)
      {
        if (cfCase instanceof ControlFlowCaseXmlImpl)
          implCases.add((ControlFlowCaseXmlImpl)cfCase);
        else
          return null;
      }
      return createControlFlowRuleImpl(implCases);
    }

  /**
   * Builds a rule by sorting its cases into four buckets by which of fromAction and fromOutcome
   * they set. The builder receives those buckets, while the DOM node is made from the list as
   * passed in.
   */
  private ControlFlowRuleXmlImpl createControlFlowRuleImpl(List<ControlFlowCaseXmlImpl> cases)
    {
    if (!checkModificationAllowed())
      return null;

    // A null list and an empty list are treated the same: log and return null.
    if ((cases == null) || (cases.isEmpty()))
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
              "DTRT_CASES_NOT_SPECIFIED");
      return null;
    }

    // Each map is presized to the number of cases, which is the most entries any bucket can hold.
    int size = cases.size();
    Map<String, ControlFlowCase> cfCasesActionAndOutcome = 
      new HashMap<String, ControlFlowCase>(size);
    Map<String, ControlFlowCase> cfCasesActionOnly = 
      new HashMap<String, ControlFlowCase>(size);
    // Outcome-only cases go into a LoggingLinkedHashMap, a LinkedHashMap subtype, so their
    // insertion order is kept. The other two buckets are plain HashMaps with no order.
    LinkedHashMap<String, ControlFlowCase> cfCasesOutcomeOnly = 
      new LoggingLinkedHashMap<String, ControlFlowCase>(size);
    ControlFlowCase defaultCase = null;
    String outcome = null;
    String action = null;
    // Classification example: action "save" with outcome "ok" goes to the combined map under
    // generateActionOutcomeKey("save","ok"). Action "save" alone is keyed by "save" in the
    // action-only map. Outcome "ok" alone is keyed by "ok" in the outcome-only map. A case with
    // neither becomes the default. In the two HashMaps a later case with the same key replaces an
    // earlier one, and if several cases have neither field, the last one is the default.
    for (ControlFlowCase cfCase: cases)
    {
      // Null entries are skipped rather than rejected. A list holding only nulls passes the
      // emptiness check above but is caught by the check after the loop.
      if (cfCase == null)
        continue;
      outcome = cfCase.getFromOutcome();
      action = cfCase.getFromAction();
      if ((outcome != null) && (action != null))
      {
        String key = ControlFlowRuleXmlImpl.generateActionOutcomeKey(action, outcome);
        cfCasesActionAndOutcome.put(key, cfCase);
      }
      else if (action != null)
        cfCasesActionOnly.put(action, cfCase);
      else if (outcome != null)
        cfCasesOutcomeOnly.put(outcome, cfCase);
      else
        defaultCase = cfCase;
    }
    // Reached when every element was null: no bucket got a case and there is no default, so
    // nothing can be routed.
    if (cfCasesOutcomeOnly.isEmpty() && cfCasesActionAndOutcome.isEmpty() && 
        cfCasesActionOnly.isEmpty() && (defaultCase == null))
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_CASES_NOT_SPECIFIED");
      return null;
    }

    // The node is built from the full incoming list, including any null entries that the loop
    // skipped, not from the sorted maps.
    Node ruleNode =
      ControlFlowRuleXmlImpl.createControlFlowRuleNode(mParsingContext, 
                                                       mDocument, 
                                                       cases);

    ControlFlowRuleXmlImpl.Builder builder = new ControlFlowRuleXmlImpl.Builder().
      casesActionAndOutcome(cfCasesActionAndOutcome).
      casesActionOnly(cfCasesActionOnly).
      casesOutcomeOnly(cfCasesOutcomeOnly).
      defaultCase(defaultCase);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(ruleNode).
      document(mDocument);
    return builder.build();
    }

  /**
   * Both fromValue and toValue must be present after normalization; either one missing logs a
   * single message.
   */
  public PageParameter createInputPageParameter(String fromValue, String toValue)
    {
    if (!checkModificationAllowed())
      return null;

    fromValue = XmlUtil.nullifyAndTrim(fromValue);
    toValue = XmlUtil.nullifyAndTrim(toValue);
    if ((fromValue == null) || (toValue == null))
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_TO_FROM_VALUE_NOT_SPECIFIED");
      return null;
    }

    Node paramNode = 
      PageParameterXmlImpl.createPageInputParameterNode(mParsingContext, 
                                                        mDocument, 
                                                        fromValue, toValue);
    PageParameterXmlImpl.Builder builder =
      new PageParameterXmlImpl.Builder().fromValue(fromValue).
        toValue(toValue);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(paramNode).
      document(mDocument);
    return builder.build();
    }

  /**
   * The page name is required. The view node and the builder get the same normalized page name.
   */
  public View createView(String pageName)
    {
    if (!checkModificationAllowed())
      return null;

    pageName = XmlUtil.nullifyAndTrim(pageName);
    if (pageName == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_PAGE_NAME_NOT_SPECIFIED");
      return null;
    }

    Node viewNode = ViewXmlImpl.createViewNode(mParsingContext, mDocument, pageName);
    ViewXmlImpl.Builder builder = new ViewXmlImpl.Builder().pageName(pageName);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(viewNode).
      document(mDocument);
    return builder.build();  
    }
    
  /**
   * Delegates to the shared helper, the same one the mobile variant uses.
   */
  public TaskFlowDefinition createTaskFlowDefinition(String localTaskFlowId)
    {
    return createTaskFlowDefinitionImpl(localTaskFlowId);
    }

  /**
   * Same helper as createTaskFlowDefinition. Its return type shows that TaskFlowDefinitionXmlImpl
   * also serves as the mobile definition type.
   */
  public TaskFlowDefinitionMobile createMobileTaskFlowDefinition(String localTaskFlowId)
    {
      return createTaskFlowDefinitionImpl(localTaskFlowId);
    }

  /**
   * Requires a local task flow id, and also stops when the node helper gives no node.
   */
  private TaskFlowDefinitionXmlImpl createTaskFlowDefinitionImpl(String localTaskFlowId)
    {
    if (!checkModificationAllowed())
      return null;

    localTaskFlowId = XmlUtil.nullifyAndTrim(localTaskFlowId);
    if (localTaskFlowId == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_NULL_TASKFLOW_ID");
      return null;
    }
    Node taskFlowDefNode = 
      TaskFlowDefinitionXmlImpl.createTaskFlowDefinitionNode(mParsingContext, 
                                                             mDocument, 
                                                             localTaskFlowId);
    // A null node from createTaskFlowDefinitionNode ends the call with null, and nothing more is
    // logged here.
    if (taskFlowDefNode == null)
      return null;

    TaskFlowDefinitionXmlImpl.Builder builder = new TaskFlowDefinitionXmlImpl.Builder();
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(taskFlowDefNode).
      document(mDocument);
    return builder.build();
    }

  /**
   * The method expression is required; the fixed outcome is optional.
   */
  public MethodCall createMethodCall(String method, String fixedOutcome)
    {
    if (!checkModificationAllowed())
      return null;

    method = XmlUtil.nullifyAndTrim(method);
    if (method == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_METHOD_NOT_SPECIFIED");
      return null;
    }
    
    // The fixed outcome is normalized but not required. A null value still reaches
    // createMethodCallNode.
    fixedOutcome = XmlUtil.nullifyAndTrim(fixedOutcome);    
    Node methodCallNode = 
      MethodCallXmlImpl.createMethodCallNode(mParsingContext, 
                                             mDocument, 
                                             method, 
                                             fixedOutcome);
    MethodCallXmlImpl.Builder builder = new MethodCallXmlImpl.Builder().method(method);
    // With a fixed outcome such as "done", the builder gets defaultOutcome("done"). With none, it
    // gets convertToString(true) instead. Exactly one of the two is set.
    if (fixedOutcome != null)
      builder.defaultOutcome(fixedOutcome);
    else
      builder.convertToString(true);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(methodCallNode).
      document(mDocument);
    return builder.build();
    }

  /**
   * The parameter value is required. The same normalized value goes into the node and the builder.
   */
  public Parameter createParameter(String value)
    {
    if (!checkModificationAllowed())
      return null;

    value = XmlUtil.nullifyAndTrim(value);
    if (value == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_VALUE_NOT_SPECIFIED");
      return null;
    }
    Node paramNode = 
      ParameterXmlImpl.createParameterNode(mParsingContext, mDocument, value);
    ParameterXmlImpl.Builder builder = new ParameterXmlImpl.Builder().value(value);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(paramNode).
      document(mDocument);
    return builder.build();
    }

  /**
   * Only the key is taken and required. Nothing here sets the entry's value.
   */
  public MapEntry createMapEntry(String key)
    {
    if (!checkModificationAllowed())
      return null;

    key = XmlUtil.nullifyAndTrim(key);
    if (key == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_MAP_KEY_NOT_SPECIFIED");
      return null;
    }
    Node mapEntryNode = 
      MapEntryXmlImpl.createMapEntryNode(mParsingContext, mDocument, key);
    MapEntryXmlImpl.Builder builder = new MapEntryXmlImpl.Builder().key(key);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(mapEntryNode).
      document(mDocument);
    return builder.build();
    }

  /**
   * Unlike most creators, a missing value is allowed. The node is still created with the
   * normalized value, null included.
   */
  public CollectionEntry createListEntry(String value)
    {
    if (!checkModificationAllowed())
      return null;

    value = XmlUtil.nullifyAndTrim(value);
    Node listEntryNode = 
      CollectionEntryXmlImpl.createCollectionEntryNode(mParsingContext, 
                                                       mDocument, 
                                                       value);
    CollectionEntryXmlImpl.Builder builder = null;
    // When the value is null, the builder is marked isNullValue(true) rather than given a value.
    // This records an explicit null entry instead of failing.
    if (value == null)
    {
      builder = new CollectionEntryXmlImpl.Builder().isNullValue(true);
    }
    else
    {
      builder = new CollectionEntryXmlImpl.Builder().value(value);
    }
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(listEntryNode).
      document(mDocument);
    return builder.build();
    }

  /**
   * Checks run in order: name, then class, then scope. The first missing one logs its own message
   * and returns null, so at most one message is logged per call.
   */
  public ManagedBean createManagedBean(String beanName, 
                                       String beanClass, 
                                       ManagedBeanScopeType beanScope)
    {
    if (!checkModificationAllowed())
      return null;

    beanName = XmlUtil.nullifyAndTrim(beanName);
    if (beanName == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_NAME_NOT_SPECIFIED");
      return null;
    }
    beanClass = XmlUtil.nullifyAndTrim(beanClass);
    if (beanClass == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_CLASS_NOT_SPECIFIED");
      return null;
    }
    // The scope is an enum value, so it is only checked for null, not normalized.
    if (beanScope == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_SCOPE_NOT_SPECIFIED");
      return null;
    }

    Node beanNode = 
      ManagedBeanXmlImpl.createManagedBeanNode(mParsingContext, 
                                               mDocument,
                                               beanName,
                                               beanClass, beanScope);
    ManagedBeanXmlImpl.Builder builder = 
      new ManagedBeanXmlImpl.Builder().name(beanName).
                                       beanClass(beanClass).
                                       scope(beanScope);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(beanNode).
      document(mDocument);
    return builder.build();
    }


  /**
   * Only the property name is required. Nothing here gives the property a value.
   */
  public ManagedProperty createManagedProperty(String propertyName)
    {
    if (!checkModificationAllowed())
      return null;

    propertyName = XmlUtil.nullifyAndTrim(propertyName);
    if (propertyName == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_NAME_NOT_SPECIFIED");
      return null;
    }
    Node propertyNode = 
      ManagedPropertyXmlImpl.createManagedPropertyNode(mParsingContext, 
                                                       mDocument, 
                                                       propertyName);
    ManagedPropertyXmlImpl.Builder builder =
      new ManagedPropertyXmlImpl.Builder().name(propertyName);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(propertyNode).
      document(mDocument);
    return builder.build();  
    }

  /**
   * Requires a save point id after normalization.
   */
  public SavePointRestore createSavePointRestore(String savePointId)
    {
    if (!checkModificationAllowed())
      return null;

    savePointId = XmlUtil.nullifyAndTrim(savePointId);
    if (savePointId == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_SAVE_POINT_ID_NOT_SPECIFIED");
      return null;
    }
    Node savePointRestoreNode = 
      SavePointRestoreXmlImpl.createSavePointRestoreNode(mParsingContext, 
                                                         mDocument, 
                                                         savePointId);
    SavePointRestoreXmlImpl.Builder builder = 
      new SavePointRestoreXmlImpl.Builder().savePointId(savePointId);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(savePointRestoreNode).
      document(mDocument);
    return builder.build();  
    }

  /**
   * Requires an outcome name. The result can be passed to createTaskFlowReturn.
   */
  public Outcome createOutcome(String name)
    {
    if (!checkModificationAllowed())
      return null;

    name = XmlUtil.nullifyAndTrim(name);
    if (name == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_OUTCOME_NOT_SPECIFIED");
      return null;
    }
    Node outcomeNode = 
      OutcomeXmlImpl.createOutcomeNode(mParsingContext, mDocument, name);
    OutcomeXmlImpl.Builder builder = new OutcomeXmlImpl.Builder().name(name);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(outcomeNode).
      document(mDocument);
    return builder.build();
    }

  /**
   * Takes an already built Outcome rather than a string. Only null is rejected; the Outcome itself
   * is not checked again.
   */
  public TaskFlowReturn createTaskFlowReturn(Outcome outcome)
    {
    if (!checkModificationAllowed())
      return null;

    if (outcome == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_OUTCOME_NOT_SPECIFIED");
      return null;
    }

    Node taskFlowReturnNode = 
      TaskFlowReturnXmlImpl.createTaskFlowReturnNode(mParsingContext, 
                                                     mDocument, 
                                                     outcome);
    TaskFlowReturnXmlImpl.Builder builder =
      new TaskFlowReturnXmlImpl.Builder().outcome(outcome);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(taskFlowReturnNode).
      document(mDocument);
    return builder.build();    
    }

  /**
   * The default outcome is required here, and it is stored through the builder's outcome setter.
   */
  public Router createRouter(String defaultOutcome)
    {
    if (!checkModificationAllowed())
      return null;

    defaultOutcome = XmlUtil.nullifyAndTrim(defaultOutcome);    
    if (defaultOutcome == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
              "DTRT_OUTCOME_NOT_SPECIFIED");
      return null;
    }
    Node routerNode = 
      RouterXmlImpl.createRouterNode(mParsingContext, mDocument, defaultOutcome);
    RouterXmlImpl.Builder builder = 
      new RouterXmlImpl.Builder().outcome(defaultOutcome);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(routerNode).
      document(mDocument);
    return builder.build();
    }

  /**
   * Neither flag needs validation, so only the mutability check can make this return null.
   */
  public TaskFlowReentry createTaskFlowReentry(boolean isAllowed, 
                                               boolean isOutcomeDependent)
    {

    if (!checkModificationAllowed())
      return null;

    // The node is written from the raw isAllowed and isOutcomeDependent arguments.
    Node reentryNode = 
      TaskFlowReentryXmlImpl.createTaskFlowReentryNode(mParsingContext, 
                                                       mDocument, 
                                                       isAllowed, 
                                                       isOutcomeDependent);
    
    // The builder's allowed value is forced to true whenever re-entry depends on the outcome.
    // Example: (false, true) writes false and true into the node, but builds the object with
    // allowed = true and outcomeDependent = true. With (false, false), both the node and the
    // builder get false.
    boolean allowed = isAllowed;
    if (isOutcomeDependent)
      allowed = true;                                                       
                                                      
    TaskFlowReentryXmlImpl.Builder builder = new TaskFlowReentryXmlImpl.Builder();
    builder.isAllowed(allowed).
            isOutcomeDependent(isOutcomeDependent);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(reentryNode).
      document(mDocument);
    return builder.build();
    }

  /**
   * Takes no arguments and has nothing to validate beyond the mutability check.
   */
  public TaskFlowCall createTaskFlowCall()
    {
    if (!checkModificationAllowed())
      return null;

    // Unlike the other creators, the node comes straight from XmlUtil.createNode with the literal
    // element name "task-flow-call", not from a helper on the XmlImpl class.
    Node taskFlowCallNode = 
      XmlUtil.createNode(mDocument, "task-flow-call");
    
    TaskFlowCallXmlImpl.Builder builder = new TaskFlowCallXmlImpl.Builder();
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(taskFlowCallNode).
      document(mDocument);
    return builder.build();  
    }

  /**
   * Requires a URL after normalization. The same string goes into the node and into the builder's
   * url.
   */
  public UrlView createUrlView(String url)
    {
    if (!checkModificationAllowed())
      return null;

    url = XmlUtil.nullifyAndTrim(url);
    if (url == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_URL_NOT_SPECIFIED");
      return null;
    }
    Node urlViewNode = 
      UrlViewXmlImpl.createUrlViewNode(mParsingContext, mDocument, url);
    UrlViewXmlImpl.Builder builder = new UrlViewXmlImpl.Builder().url(url);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(urlViewNode).
      document(mDocument);
    return builder.build();
    }

  /**
   * Requires an outcome. The node and the builder get the same normalized outcome.
   */
  public ParentAction createParentAction(String outcome)
    {
    if (!checkModificationAllowed())
      return null;

    outcome = XmlUtil.nullifyAndTrim(outcome);
    if (outcome == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_OUTCOME_NOT_SPECIFIED");
      return null;
    }
    Node parentActionNode = 
      ParentActionXmlImpl.createParentActionNode(mParsingContext, 
                                                 mDocument, 
                                                 outcome);
    ParentActionXmlImpl.Builder builder = new ParentActionXmlImpl.Builder().outcome(outcome);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(parentActionNode).
      document(mDocument);
    return builder.build();    
    }

  /**
   * Shared by the input-parameter and return-value creators. The element name comes from the
   * caller and is passed through unchanged, while the name and value are normalized and both
   * required.
   */
  private ValueMapping createValueMapping(String nodeName, String name, String value)
  {
    if (!checkModificationAllowed())
      return null;
    
    name = XmlUtil.nullifyAndTrim(name);
    value = XmlUtil.nullifyAndTrim(value);
    if ((name == null) || (value == null))
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_NAME_VALUE_NOT_SPECIFIED");
      return null;
    }

    Node mappingNode = 
      ValueMappingXmlImpl.createNameValueNode(mParsingContext, 
                                              mDocument, 
                                              nodeName, 
                                              name, value);
    ValueMappingXmlImpl.Builder builder = 
      new ValueMappingXmlImpl.Builder().valueName(name).valueExpression(value);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(mappingNode).
      document(mDocument);
    return builder.build();
  }
    
  /**
   * Builds a ValueMapping whose element is named "input-parameter".
   */
  public ValueMapping createInputParameter(String name, String value)
  {
    return createValueMapping("input-parameter", name, value);
  }

  /**
   * Builds a ValueMapping whose element is named "return-value". It differs from
   * createInputParameter only in that element name.
   */
  public ValueMapping createReturnValue(String name, String value)
  {
    return createValueMapping("return-value", name, value);
  }

  /**
   * Follows the same name and value rules as createValueMapping, but writes a
   * "return-value-definition" element and returns a NamedParameter rather than a ValueMapping.
   */
  public NamedParameter createTaskFlowReturnValue(String name, String value)
  {
    if (!checkModificationAllowed())
      return null;
    
    name = XmlUtil.nullifyAndTrim(name);
    value = XmlUtil.nullifyAndTrim(value);
    if ((name == null) || (value == null))
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_NAME_VALUE_NOT_SPECIFIED");
      return null;
    }

    Node paramNode = 
      NamedParameterXmlImpl.createNameValueNode(mParsingContext, 
                                                mDocument, 
                                                "return-value-definition", 
                                                name, value);
    NamedParameterXmlImpl.Builder builder = new NamedParameterXmlImpl.Builder().name(name);
    builder.value(value).
            performIntegrityValidation(mPerformIntegrityValidation).
            parsingContext(mParsingContext).
            node(paramNode).
            document(mDocument);
    return builder.build();
  }

  /**
   * The expression is checked before the outcome, so when both are missing only
   * DTRT_EXPRESSION_NOT_SPECIFIED is logged.
   */
  public RouterCase createRouterCase(String expression, String outcome)
    {
    if (!checkModificationAllowed())
      return null;

    expression = XmlUtil.nullifyAndTrim(expression);
    if (expression == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
                  "DTRT_EXPRESSION_NOT_SPECIFIED");
      return null;
    }
    outcome = XmlUtil.nullifyAndTrim(outcome);
    if (outcome == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
              "DTRT_OUTCOME_NOT_SPECIFIED");
      return null;
    }
    Node caseNode = 
      RouterCaseXmlImpl.createCaseNode(mParsingContext, 
                                       mDocument, 
                                       expression, outcome);
    RouterCaseXmlImpl.Builder builder = 
      new RouterCaseXmlImpl.Builder().expression(expression).
        outcome(outcome);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
      parsingContext(mParsingContext).
      node(caseNode).
      document(mDocument);
    return builder.build();
    }
  
  /**
   * The visibility type is an enum value, so it is only checked for null. The node and the builder
   * get the same value.
   */
  public Visibility createVisibility(VisibilityType visibilityType)
  {
    if (!checkModificationAllowed())
        return null;
    
    if (visibilityType == null)
    {
        XmlUtil.log(LOG, Level.SEVERE, mParsingContext, 
            "DTRT_VISIBILITY_NOT_SPECIFIED");
        return null;
    }
    Node visibilityNode = 
      VisibilityXmlImpl.createVisibilityNode(mParsingContext, 
                                             mDocument, visibilityType);
    VisibilityXmlImpl.Builder builder = new VisibilityXmlImpl.Builder().visibilityType(visibilityType);
    builder.performIntegrityValidation(mPerformIntegrityValidation).
            parsingContext(mParsingContext).
            node(visibilityNode).
            document(mDocument);
    return builder.build();
  }

  /**
   * Returns the document being edited by this AdfcElementFactory.
   * @return The document being edited by this AdfcElementFactory.
   */
  public Document getDocument()
    {
    return mDocument;
    }
  
  /**
   * Gets the current parsing context for this AdfcElementFactory (indicates
   * whether original Document was mutable).
   * @return The Parsing Context.
   */
  public ParsingContext getParsingContext()
  {
    return mParsingContext;
  }
  
  /**
   * Indicates whether this AdfcElementFactory is validating new elements
   * before they are created. If <code>true</code>, then invalid XDM objects
   * will not be created.
   * @return Whether this AdfcElementFactory is validating new elements
   * before they are created.
   */
  public boolean performIntegrityValidation()
    {
    return mPerformIntegrityValidation;
    }

    private Document mDocument;
    private ParsingContext mParsingContext;
    private boolean mPerformIntegrityValidation;
    /**
     * The logger is created from MetadataResourceXmlImpl.class, not from this class, so the severe
     * messages logged here appear under that class's logger.
     */
    private static final ADFLogger LOG = LogUtils.createADFLogger(MetadataResourceXmlImpl.class);
}
