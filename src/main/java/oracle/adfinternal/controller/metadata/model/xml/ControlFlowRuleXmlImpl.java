/*
 * Holds one parsed control-flow-rule: the activity it leaves from and its cases, sorted into three
 * lookup maps plus one default case, all built from DOM nodes. The static parse step reads the
 * case nodes, counts them per kind to size the maps, fills them, and hands everything to the
 * nested Builder, which wraps the maps read-only. Rules with the same from-activity id, from one
 * or more documents, are merged by building a new rule in which later cases replace earlier ones
 * with the same key. When the parsing context is mutable, cases can be added or removed, which
 * edits the rule's DOM node after checks against the parsed maps.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.ControlFlowCase;
import oracle.adf.controller.metadata.model.ControlFlowCaseMobile;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.ControlFlowRuleMobile;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.diagnostic.LoggingLinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * ControlFlowRuleXmlImpl provides XML-based implementated of the
 * ControlFlowRule interface.
 */
public final class ControlFlowRuleXmlImpl
  extends UIInfoXmlImpl
  implements ControlFlowRule, ControlFlowRuleMobile, ContainedInPageFlow
{
  /**
   * Shared by the static parse and combine helpers as well as by the instance modification
   * methods.
   */
  private static final ADFLogger LOG =
    LogUtils.createADFLogger(ControlFlowRuleXmlImpl.class);

  /**
   * Constructor
   */
  protected ControlFlowRuleXmlImpl()
  {
  }

  /*
   * ----------- ControlFlowRule interface implementation  -----------
   */

  /**
   * @inheritDoc
   */
  public ActivityId getFromActivityId()
  {
    return mFromActivityId;
  }

  /**
   * @inheritDoc
   */
  public ControlFlowCase getControlFlowCase(String fromAction,
                                            String outcome)
  {
    // Lookup falls from most to least specific: action plus outcome, outcome only, action only,
    // then the default. For action "save" and outcome "done" the first probe uses the key
    // "save--$$--done"; if that misses, "done" is tried among outcome-only cases, then "save"
    // among action-only cases.
    ControlFlowCase result = null;
    
    if (fromAction != null && outcome != null)
    {
      String key = 
        generateActionOutcomeKey(fromAction, outcome);
      result = mCasesActionAndOutcome.get(key);
    }
    
    if (result == null && outcome != null)
    {
      result = mCasesOutcomeOnly.get(outcome);
    }
    
    if (result == null && fromAction != null)
    {
      result = mCasesActionOnly.get(fromAction);
    }
    
    if (result == null)
    {
      // Reached when every narrower lookup missed or both arguments were null; may still be null
      // when the rule has no default case.
      result = mDefaultCase;
    }
    
    return result;
  }
  
  public ControlFlowCaseMobile getMobileControlFlowCase(String fromAction,
    String outcome)
  {
    // The cast assumes every stored case is a ControlFlowCaseXmlImpl; a null result passes through
    // the cast unchanged.
    return (ControlFlowCaseXmlImpl)getControlFlowCase(fromAction, outcome);
  }

  /**
   * @inheritDoc
   */
  public Collection<ActivityId> getTargetActivityIds()
  {
    // A set, so cases that lead to the same target activity add it only once; the result has no
    // defined order and is a new set each call.
    HashSet<ActivityId> targets = new HashSet();
    
    for (ControlFlowCase cfCase : mCasesActionAndOutcome.values())
    {
      targets.add(cfCase.getTargetActivityId());
    }
    
    for (ControlFlowCase cfCase : mCasesActionOnly.values())
    {
      targets.add(cfCase.getTargetActivityId());
    }
    
    for (ControlFlowCase cfCase : mCasesOutcomeOnly.values())
    {
      targets.add(cfCase.getTargetActivityId());
    }
    
    if (mDefaultCase != null)
    {
      targets.add(mDefaultCase.getTargetActivityId());
    }
    
    return targets;
  }

  /**
   * @inheritDoc
   */
  public Map<String, ControlFlowCase> getActionAndOutcomeCases()
  {
    // The map is the read-only view installed by Builder.init, so callers cannot change the rule
    // through it.
    return mCasesActionAndOutcome;
  }
  
  /**
   * @inheritDoc
   */
  public Map<String, ControlFlowCaseMobile> getMobileActionAndOutcomeCases()
  {
    Map<String,ControlFlowCase> cases = getActionAndOutcomeCases();
    // A fresh copy, not backed by the rule; each value is cast to the mobile interface, so a
    // stored case of another type would fail here.
    Map<String,ControlFlowCaseMobile> mobileCases = new HashMap(cases.size());
    for (Map.Entry<String,ControlFlowCase> entry : cases.entrySet())
    {
      mobileCases.put(entry.getKey(), (ControlFlowCaseMobile)entry.getValue());
    }
    return mobileCases;
  }

  /**
   * @inheritDoc
   */
  public Map<String, ControlFlowCase> getActionOnlyCases()
  {
    return mCasesActionOnly;
  }

  /**
   * @inheritDoc
   */
  public Map<String, ControlFlowCaseMobile> getMobileActionOnlyCases()
  {
    Map<String,ControlFlowCase> cases = getActionOnlyCases();
    Map<String,ControlFlowCaseMobile> mobileCases = new HashMap(cases.size());
    for (Map.Entry<String,ControlFlowCase> entry : cases.entrySet())
    {
      mobileCases.put(entry.getKey(), (ControlFlowCaseMobile)entry.getValue());
    }
    return mobileCases;
  }

  /**
   * @inheritDoc
   */
  public Map<String, ControlFlowCase> getOutcomeOnlyCases()
  {
    return mCasesOutcomeOnly;
  }
  
  /**
   * @inheritDoc
   */
  public Map<String, ControlFlowCaseMobile> getMobileOutcomeOnlyCases()
  {
    Map<String,ControlFlowCase> cases = getOutcomeOnlyCases();
    // A LinkedHashMap, unlike the other two mobile copies, so the outcome-only cases keep the
    // order in which they were defined.
    Map<String,ControlFlowCaseMobile> mobileCases = 
      new LinkedHashMap<>(cases.size());
    for (Map.Entry<String,ControlFlowCase> entry : cases.entrySet())
    {
      mobileCases.put(entry.getKey(), (ControlFlowCaseMobile)entry.getValue());
    }
    return mobileCases;
  }

  /**
   * @inheritDoc
   */
  public ControlFlowCase getDefaultCase()
  {
    return mDefaultCase;
  }
  
  /**
   * @inheritDoc
   */
  public ControlFlowCaseMobile getMobileDefaultCase()
  {
    return (ControlFlowCaseXmlImpl)getDefaultCase();
  }

  /**
   * Parses a ControlFlowRule from the provided DOM node.
   */
  public static ControlFlowRule parse(ParsingContext pc,
                                      Node          node)
  {
    // A from-activity id that cannot be parsed comes back as null; the rule is still built, and
    // parseAndCombineControlFlowRules later drops it.
    ActivityId fromActivityId = parseFromActivityId(pc, node);
    List<Node> cfCaseNodes = 
      XmlUtil.getChildrenByName(node, "control-flow-case");
    
    int size = cfCaseNodes.size();
    if (size == 0)
    {
      // A rule without any control-flow-case child produces no rule at all, so callers must handle
      // a null result.
      return null;
    }
    
    ControlFlowCase defaultCase = null;
    List<ControlFlowCase> cases = new ArrayList(size);
    
    // Build the case maps at the appropriate size and also track the default
    // case.
    int cfCasesActionAndOutcomeSize = 0;
    int cfCasesActionOnlySize = 0;
    int cfCasesOutcomeOnlySize = 0;
    for (Node cfCaseNode : cfCaseNodes)
    {
      // Cases whose own parse returns null are skipped and take no part in the counts or the maps.
      ControlFlowCase cfCase = ControlFlowCaseXmlImpl.parse(pc, cfCaseNode);
      if (cfCase != null)
      {
        cases.add(cfCase);
        if (cfCase.getFromAction() != null && cfCase.getFromOutcome() != null)
        {
          cfCasesActionAndOutcomeSize++;
        }
        else if (cfCase.getFromOutcome() != null)
        {
          cfCasesOutcomeOnlySize++;
        }
        else if (cfCase.getFromAction() != null)
        {
          cfCasesActionOnlySize++;
        }
        else
        {
          // A case with neither action nor outcome is the default; if several are present, the
          // last one in document order wins.
          defaultCase = cfCase;
        }
      }
    }
    
    // Capacity is count divided by the HashMap default load factor 0.75, plus one, so no rehash
    // occurs: 3 cases give (int)(3 / 0.75) + 1 = 5. An empty kind shares the immutable empty map
    // instead of allocating one.
    Map<String, ControlFlowCase> cfCasesActionAndOutcome = 
      cfCasesActionAndOutcomeSize == 0
        ? Collections.<String, ControlFlowCase>emptyMap() : 
          new HashMap<String, ControlFlowCase>
            ((int)(cfCasesActionAndOutcomeSize / 0.75f) + 1);
    
    Map<String, ControlFlowCase> cfCasesActionOnly = 
      cfCasesActionOnlySize == 0
        ? Collections.<String, ControlFlowCase>emptyMap() : 
          new HashMap<String, ControlFlowCase>
            ((int)(cfCasesActionOnlySize / 0.75f) + 1);
    
    // Outcome-only cases always get a LinkedHashMap, even when empty, so definition order is
    // preserved for them.
    Map<String, ControlFlowCase> cfCasesOutcomeOnly = 
      cfCasesOutcomeOnlySize == 0
        ? new LinkedHashMap<String, ControlFlowCase>(0) : 
          new LinkedHashMap<String, ControlFlowCase>
            ((int)(cfCasesOutcomeOnlySize / 0.75f) + 1);
    
    // Now that we've parsed the children, build our maps.
    for (ControlFlowCase cfCase : cases)
    {
      // The same classification as the counting pass; default cases fall through every branch here
      // because they are already held in defaultCase. Two cases with the same key leave only the
      // later one in the map.
      if (cfCase.getFromAction() != null && cfCase.getFromOutcome() != null)
      {
        cfCasesActionAndOutcome.put(
          generateActionOutcomeKey(cfCase.getFromAction(), 
            cfCase.getFromOutcome()), 
          cfCase);
      }
      else if (cfCase.getFromOutcome() != null)
      {
        cfCasesOutcomeOnly.put(cfCase.getFromOutcome(), cfCase);
      }
      else if (cfCase.getFromAction() != null)
      {
        cfCasesActionOnly.put(cfCase.getFromAction(), cfCase);
      }
    }

    // Parse the common 'ui:info' attributes.
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);
    
    ControlFlowRuleXmlImpl.Builder builder = new Builder()
      .fromActivityId(fromActivityId)
      .casesActionAndOutcome(cfCasesActionAndOutcome)
      .casesActionOnly(cfCasesActionOnly)
      .casesOutcomeOnly(cfCasesOutcomeOnly)
      .defaultCase(defaultCase);
      
    builder.uiInfo(uiInfo).parsingContext(pc);
    // The DOM node is kept only for mutable contexts, since addControlFlowCase and
    // removeControlFlowCase edit the document through getNode.
    if (pc.isMutable()) builder.node(node);
    
    return builder.build();
  }

  // Parses the 'from-activity-id' attribute.
  private static ActivityId parseFromActivityId(ParsingContext pc, Node node)
  {
    ActivityId fromActivityId = null;
    Node fromActivityIdNode = XmlUtil.getChildByName(node, "from-activity-id");
    String fromActivityIdStr = 
      XmlUtil.getNullifiedAndTrimmedNodeText(fromActivityIdNode);
    if (fromActivityIdStr == null)
    {
      // A missing or blank from-activity-id is treated as the wildcard "*".
      fromActivityIdStr = "*";
    }

    try
    {
      // Check for standalone rules i.e. not in a task flow.
      if (pc.getTaskFlowId() == null && fromActivityIdStr.equals("*"))
      {
        // Only a wildcard outside a task flow maps to the shared wildcard constant; a wildcard
        // inside a task flow becomes an ordinary id scoped to that flow.
        fromActivityId = ActivityId.WILDCARD_ACTIVITY_ID;
      }
      else
      {
        fromActivityId = new ActivityId(pc.getTaskFlowId(),
                                        fromActivityIdStr);
      }
    }
    catch (IllegalArgumentException iaex)
    {
      // the activity id could not be parsed, this control-flow-rule
      // is ignored and the parsing continues. Generally a
      // parsing error is not thrown for non critical errors
      LOG.warning("PARSE_ACTIVITY_ID_FAIL",
                  XmlUtil.addLocation(LOG, pc, fromActivityIdStr));
      // The exception detail goes only to the finest level, while the warning carries the
      // offending text and its location.
      LOG.finest(iaex);
    }
    
    return fromActivityId;
  }

  /**
   * Creates a control-flow-rule DOM node containing the given cases.
   */
  protected static Node createControlFlowRuleNode(ParsingContext           pc,
                                                  Document                document,
                                    List<ControlFlowCaseXmlImpl> cases)
  {
    Node ruleNode = XmlUtil.createNode(document, "control-flow-rule");
    if (ruleNode == null)
    {
      // Without a rule node there is nothing to attach the case nodes to, so the caller receives
      // null.
      return null;
    }

    // Add all cfc nodes to the list
    for (ControlFlowCase cfCase : cases)
    {
      // Each case must already carry its own DOM node; the nodes are attached in list order.
      XmlUtil.insertNode(pc, ruleNode, cfCase.getNode());
    }

    return ruleNode;
  }
  
  /**
   * Parses a list of <code>control-flow-rule</code> DOM nodes and
   * builds additional control flow rules within the existing rules as 
   * needed.
   */
  protected static Map<ActivityId, ControlFlowRule> 
    parseAndCombineControlFlowRules(ParsingContext pc,
                                    List<Node> cfRuleNodes,
                                    Map<ActivityId, ControlFlowRule> existingRules)
  {
    // The sum of incoming and existing rules is an upper bound on the number of distinct
    // from-activity ids, used to size the result map.
    int size = cfRuleNodes.size() + existingRules.size();
    if (size == 0)
    {
      return Collections.emptyMap();
    }
  
    Map<ActivityId, ControlFlowRule> rules = new HashMap((int)(size / 0.75f) + 1);
    // The caller's map is copied rather than changed, so existingRules stays as it was. Its values
    // are later cast to ControlFlowRuleXmlImpl and must therefore be of that class.
    rules.putAll(existingRules);
    
    for (Node ruleNode : cfRuleNodes)
    {
      ControlFlowRuleXmlImpl cfRule = 
        (ControlFlowRuleXmlImpl)ControlFlowRuleXmlImpl.parse(pc, ruleNode);
        
      // Rules with no cases or with an unparseable from-activity id are skipped without further
      // notice here.
      if (cfRule != null && cfRule.getFromActivityId() != null)
      {
        ControlFlowRuleXmlImpl existingRule = 
          (ControlFlowRuleXmlImpl)rules.get(cfRule.getFromActivityId());
          
        // Add a new rule if one wasn't previously defined for this
        // activity.  If one already exists then combine them.
        if (existingRule == null)
        {
          rules.put(cfRule.getFromActivityId(), cfRule);
        }
        else 
        {
          existingRule = 
            (ControlFlowRuleXmlImpl)combineControlFlowRules(pc, existingRule, cfRule);
          // The merged rule replaces the earlier entry, so several rules for one activity in the
          // same list fold left to right into one.
          rules.put(cfRule.getFromActivityId(), existingRule);
        }
      }
    }
    
    return rules;
  }
  
  /** 
   *  Combines two control flow rules that share the same from-activity id.
   */
  public static ControlFlowRule combineControlFlowRules(ParsingContext pc,
                                                        ControlFlowRule existingRule,
                                                        ControlFlowRule newRule)
  {
    ActivityId fromActivityId = existingRule.getFromActivityId();
    if (!fromActivityId.equals(newRule.getFromActivityId()))
    {
      XmlUtil.log(LOG, Level.FINE, pc, "ADFc: control flow rules to combine do not have the same activity id.");
      // Rules for different activities are never merged; the mismatch is logged at fine level and
      // null is returned.
      return null;
    }
    
    if (LOG.isFinest())
    {
      XmlUtil.log(LOG, Level.FINEST, pc, "ADFc: Combining rules for fromActivity=" + fromActivityId.toString());
      XmlUtil.log(LOG, Level.FINEST, pc, "ADFc: Existing Rule: " + existingRule.toString());
      XmlUtil.log(LOG, Level.FINEST, pc, "ADFc: New Rule: " + newRule.toString());
    }
    
    Map<String, ControlFlowCase> cfCasesActionAndOutcome = new HashMap<String, ControlFlowCase>();
    cfCasesActionAndOutcome.putAll(existingRule.getActionAndOutcomeCases());
    // The new rule's cases are added second, so for a key present in both rules the new rule's
    // case wins.
    cfCasesActionAndOutcome.putAll(newRule.getActionAndOutcomeCases());
      
    Map<String, ControlFlowCase> cfCasesActionOnly = new HashMap<String, ControlFlowCase>();
    cfCasesActionOnly.putAll(existingRule.getActionOnlyCases());
    cfCasesActionOnly.putAll(newRule.getActionOnlyCases());

    // Put the cases into a LinkedHashMap because we want to pick the wildcardOutcome
    // cases in the order in which they were defined. 
    Map<String, ControlFlowCase> cfCasesOutcomeOnly = new LinkedHashMap<String, ControlFlowCase>();
    cfCasesOutcomeOnly.putAll(existingRule.getOutcomeOnlyCases());
    // A LinkedHashMap keeps a key in its first position even when putAll later replaces its value,
    // so a redefined outcome keeps the place it had in the existing rule.
    cfCasesOutcomeOnly.putAll(newRule.getOutcomeOnlyCases());

    ControlFlowCase defaultCase = existingRule.getDefaultCase();
    // The new rule's default wins when it has one; otherwise the existing default is kept, which
    // may itself be null.
    if (defaultCase == null || newRule.getDefaultCase() != null)
    {
      defaultCase = newRule.getDefaultCase();
    }
    
    Builder builder = new ControlFlowRuleXmlImpl.Builder()
      .fromActivityId(fromActivityId)
      .casesActionAndOutcome(cfCasesActionAndOutcome)
      .casesActionOnly(cfCasesActionOnly)
      .casesOutcomeOnly(cfCasesOutcomeOnly)
      .defaultCase(defaultCase);
      
    // The cast requires existingRule to be a ControlFlowRuleXmlImpl; the integrity-validation
    // setting is taken from the existing rule only.
    builder.performIntegrityValidation(
      ((ControlFlowRuleXmlImpl)existingRule).performIntegrityValidation());

    // Use the combined ParsingContext, concatenating document names
    // and location strings.
    ParsingContext existingPC = existingRule.getParsingContext();
    ParsingContext.Builder pcBuilder = new ParsingContext.Builder(existingPC);
    // Document names and locations are joined with a comma, so "a.xml" merged with "b.xml" yields
    // "a.xml,b.xml"; repeated merges keep appending.
    String combinedName = String.format("%s,%s", 
      existingPC.getDocumentName(), pc.getDocumentName());
    String combinedLocation = String.format("%s,%s", 
      existingPC.getLocation(), pc.getLocation());
    pcBuilder.documentName(combinedName);      
    pcBuilder.location(combinedLocation);
    ParsingContext combinedContext = pcBuilder.build();
    builder.parsingContext(combinedContext);
      
    ControlFlowRuleXmlImpl rule = builder.build();

    // The merged rule takes over the existing rule's page flow, so integrity checks in
    // addControlFlowCase can still find target activities.
    if (pc.isMutable())
      rule.setMutablePageFlow(
        ((ContainedInPageFlow)existingRule).getMutablePageFlow());
    
    if (LOG.isFinest())
    {
      XmlUtil.log(LOG, Level.FINEST, pc, 
        String.format("ADFc: combined rule for fromActivity=%s: %s", 
          fromActivityId.toString(), rule.toString()));
    }

    return rule;
  }

  /*
   * Builds the lookup key for a case that has both an action and an outcome.
   */
  public static String generateActionOutcomeKey(String action, String outcome)
  {
    // Only cases that have both an action and an outcome use this composite key; the single-field
    // maps are keyed by the plain string.
    return action + "--$$--" + outcome;
  }
  
  /*
   * ----------- ControlFlowRule modification -----------
   */

  /**
   * Adds a new control-flow-case to a <code>control-flow-rule</code>
   * in a task flow document.
   */
  public boolean addControlFlowCase(ControlFlowCase cfCase)
  {
    // Verify we can perform the modification
    if (!checkModificationAllowed())
    {
      // Every check below runs only after checkModificationAllowed accepts the change; any failed
      // check returns false without touching the document.
      return false;
    }
    
    ParsingContext pc = getParsingContext();

    // Verify the caller specified a case
    if (cfCase == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CASE_NOT_SPECIFIED");
      return false;
    }
    
    ActivityId id = cfCase.getTargetActivityId();
    
    // Verify we can find the target activity id
    if (performIntegrityValidation())
    {
      PageFlow pageFlow = getMutablePageFlow();
      // The target check is skipped when integrity validation is off or no page flow has been set.
      if (pageFlow != null && pageFlow.getActivities().get(id)==null)
      {
        XmlUtil.log(LOG, Level.SEVERE, pc, 
                    "DTRT_CANNOT_FIND_ACTIVITY", id.getLocalActivityId());
        return false;
      }
    }
    
    String outcome = cfCase.getFromOutcome();
    String action = cfCase.getFromAction();

    // Verify we haven't already defined the specified case
    boolean found = containsControlFlowCase(action, outcome);
    if (found)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CASE_ALREADY_DEFINED", 
                  new String[] {action, outcome});
      return false;
    }

    // Only the DOM is changed; the read-only case maps of this object keep their parsed contents.
    return XmlUtil.insertNode(pc, getNode(), cfCase.getNode());
  }

  public boolean addMobileControlFlowCase(ControlFlowCaseMobile cfCase)
  {
    if (cfCase instanceof ControlFlowCaseXmlImpl)
    {
      // Cases of any other class are refused with false and nothing is logged.
      return addControlFlowCase(cfCase);
    }
    return false;
  }
  
  /**
   * Determines whether the specified control-flow-case (by "from-action"
   * and "from-outcome" combination) already exists in the post-apply model.
   */
  private boolean containsControlFlowCase(String action,
                                          String outcome)
  {
    boolean found = false;
    
    // The branches classify the case exactly as parse does, so a case with neither field counts as
    // present whenever a default case exists.
    if ((outcome != null) && (action != null))
    {
      // Compute the lookup key and try to find a match
      String key = generateActionOutcomeKey(action, outcome);
      if (mCasesActionAndOutcome.get(key) != null)
        found = true;
    }
    else if (outcome != null)
    {                                            
      if (mCasesOutcomeOnly.get(outcome) != null)
        found = true;
    }
    else if (action != null)
    {
      if (mCasesActionOnly.get(action) != null) 
        found = true;
    }
    else if (mDefaultCase != null)
    {
      found = true;      
    }

    return found;
  }  
  
  /**
   * @inheritDoc
   */
  public boolean setFromActivityId(String fromActivityId)
  {
    // The current local activity id, or null when none was parsed, is passed as the old value
    // along with the node name and a log key for null input.
    return setNotNullNodeValue("from-activity-id",
      (mFromActivityId != null ? mFromActivityId.getLocalActivityId() : null),
      fromActivityId, LOG, "DTRT_NULL_FROM_ACTIVITY_ID");
  }

  /**
   * @inheritDoc
   */
  public boolean removeControlFlowCase(ControlFlowCase cfCase)
  {
    // Verify we can perform the modification
    if (!checkModificationAllowed())
    {
      return false;
    }

    ParsingContext pc = getParsingContext();

    // Verify the caller specified a case
    if (cfCase == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CASE_NOT_SPECIFIED");
      return false;
    }

    String outcome = cfCase.getFromOutcome();
    String action = cfCase.getFromAction();

    // Verify the specified case exists
    boolean found = containsControlFlowCase(action, outcome);
    if (!found)
    {
      // specified case not found
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CASE_NOT_FOUND", 
                  new String[] {action, outcome});
      return false;
    }

    return XmlUtil.removeNode(getNode(), cfCase.getNode());
  }

  public boolean removeMobileControlFlowCase(ControlFlowCaseMobile cfCase)
  {
    if (cfCase instanceof ControlFlowCaseXmlImpl)
    {
      // Cases of any other class are refused with false and nothing is logged.
      return removeControlFlowCase(cfCase);
    }
    return false;
  }

  /*
   * ----------- ContainedInPageFlow implementation -----------
   */

  /**
   * @inheritDoc
   */
  public void setMutablePageFlow(PageFlow pageFlow)
  {
    // Set by the owning page flow; combineControlFlowRules copies it onto merged rules.
    mMutablePageFlow = pageFlow;
  }

  /**
   * @inheritDoc
   */
  public PageFlow getMutablePageFlow()
  {
    return mMutablePageFlow;
  }

  /*
   * ----------- Private methods -----------
   */

  /**
   * Returns all contained <code>ControlFlowCase</code>s, the default
   * case last.
   */
  protected Collection<ControlFlowCase> getAllCases()
  {
    // One slot is reserved for the default case even when there is none; the default, when
    // present, is added after the three maps.
    int size = mCasesActionAndOutcome.size() + mCasesActionOnly.size() +
      mCasesOutcomeOnly.size() + 1 /* default case */;
    List<ControlFlowCase> cases = new ArrayList(size);
    cases.addAll(mCasesActionAndOutcome.values());
    cases.addAll(mCasesActionOnly.values());
    cases.addAll(mCasesOutcomeOnly.values());
    if (mDefaultCase != null)
    {
      cases.add(mDefaultCase);
    }

    return cases;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    
    sb.append(String.format("Rule from '%s'", getFromActivityId()));
    for (ControlFlowCase cfc : getAllCases())
    {
      // Each case prints as outcome/action followed by its target, with null shown for a missing
      // field.
      sb.append(String.format("%n%s/%s --> %s", 
        cfc.getFromOutcome(), cfc.getFromAction(), cfc.getTargetActivityId()));
    }
    
    return sb.toString();
  }
  
  /*
   * ------- Builder -------
   */
  protected static class Builder extends UIInfoXmlImpl.Builder
  {
    public Builder()
    {
      super();
    }

    /**
     * Every setter stores the value and returns this, so calls can be chained as parse and
     * combineControlFlowRules do.
     */
    public ControlFlowRuleXmlImpl.Builder fromActivityId(ActivityId fromActivityId)
    {
      mFromActivityId = fromActivityId;
      return this;
    }

    public ControlFlowRuleXmlImpl.Builder casesActionAndOutcome(Map<String, ControlFlowCase> casesActionAndOutcome)
    {
      mCasesActionAndOutcome = casesActionAndOutcome;
      return this;
    }

    public ControlFlowRuleXmlImpl.Builder casesActionOnly(Map<String, ControlFlowCase> casesActionOnly)
    {
      mCasesActionOnly = casesActionOnly;
      return this;
    }

    public ControlFlowRuleXmlImpl.Builder casesOutcomeOnly(Map<String, ControlFlowCase> casesOutcomeOnly)
    {
      mCasesOutcomeOnly = casesOutcomeOnly;
      return this;
    }

    public ControlFlowRuleXmlImpl.Builder defaultCase(ControlFlowCase defaultCase)
    {
      mDefaultCase = defaultCase;
      return this;
    }

    @Override
    public ControlFlowRuleXmlImpl build()
    {
      // The constructor leaves all fields unset, so a rule is usable only after init copies the
      // builder state into it.
      ControlFlowRuleXmlImpl built = new ControlFlowRuleXmlImpl();
      init(built);
      return built;
    }

    protected void init(ControlFlowRuleXmlImpl built)
    {
      super.init(built);
      built.mFromActivityId = mFromActivityId;
      // The maps are wrapped, not copied, so later changes to the builder's maps would show
      // through the read-only views.
      built.mCasesActionAndOutcome = Collections.unmodifiableMap(mCasesActionAndOutcome);
      built.mCasesActionOnly = Collections.unmodifiableMap(mCasesActionOnly);
      built.mCasesOutcomeOnly = Collections.unmodifiableMap(mCasesOutcomeOnly);
      built.mDefaultCase = mDefaultCase;
    }

    private ActivityId mFromActivityId;
    /**
     * Empty defaults let build succeed when a kind of case was never supplied, so the case maps of
     * a built rule are never null.
     */
    private Map<String, ControlFlowCase> mCasesActionAndOutcome = Collections.emptyMap();
    private Map<String, ControlFlowCase> mCasesActionOnly = Collections.emptyMap();
    /**
     * The outcome-only default is a linked map of capacity zero, matching the ordered map used for
     * that kind elsewhere.
     */
    private Map<String, ControlFlowCase> mCasesOutcomeOnly = new LoggingLinkedHashMap<String, ControlFlowCase>(0);
    private ControlFlowCase mDefaultCase;
  }
  
  /*
   * ----------- Private data -----------
   */
  private ActivityId mFromActivityId;
  /**
   * Keys are built by generateActionOutcomeKey; values are the matching cases.
   */
  private Map<String, ControlFlowCase> mCasesActionAndOutcome;
  private Map<String, ControlFlowCase> mCasesActionOnly;
  /**
   * Keyed by outcome, usually kept in definition order by the maps the parse and combine paths
   * supply.
   */
  private Map<String, ControlFlowCase> mCasesOutcomeOnly;
  private ControlFlowCase mDefaultCase;
  /**
   * Left null unless an owning page flow sets it; addControlFlowCase validates targets only when
   * it is present.
   */
  private PageFlow mMutablePageFlow;
}
