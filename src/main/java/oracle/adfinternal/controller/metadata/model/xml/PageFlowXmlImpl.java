/*
 * Models a page flow read from an XML DOM node and lets it be edited. The nested Builder collects
 * the activities, control flow rules, managed beans, exception handler and security, and build()
 * stores them as unmodifiable maps. Builder.activities also derives a view-id-to-activity index,
 * which getViewActivity reads. Each editing method first calls checkModificationAllowed, then runs
 * its checks, logging a severe message and returning false at the first failure. Only after every
 * check passes does it insert or remove a DOM node under getNode(); the stored maps are never
 * changed here.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ActivityType;
import oracle.adf.controller.metadata.model.ControlFlowCase;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.ControlFlowRuleMobile;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.PageFlowMobile;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.Security;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TrainStop;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.metadata.model.beans.xml.ManagedBeanXmlImpl;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.ViewIdUtils;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;

import org.w3c.dom.Node;

public class PageFlowXmlImpl
  extends UIInfoXmlImpl
  implements PageFlow, ContainedInPageFlow, PageFlowMobile
{
  @Override
  public Map<ActivityId, ControlFlowRule> getControlFlowRules() { return mControlFlowRules; }

  /**
   * Copies every entry into a new HashMap and casts each rule to the mobile interface. A rule that
   * does not implement ControlFlowRuleMobile throws ClassCastException. Iteration order of the
   * copy is not guaranteed.
   */
  public Map<ActivityId, ControlFlowRuleMobile>
                                        getMobileControlFlowRules()
  {
    Map<ActivityId, ControlFlowRule>      rules = getControlFlowRules();
    Map<ActivityId, ControlFlowRuleMobile> mobileRules =
      new HashMap<ActivityId, ControlFlowRuleMobile>(rules.size());
    
    for (Map.Entry<ActivityId, ControlFlowRule> entry : rules.entrySet())
    {
      mobileRules.put(entry.getKey(), (ControlFlowRuleMobile)entry.getValue());
    }
    
    return mobileRules;
  }
  
  @Override
  public Map<ActivityId, Activity> getActivities() { return mActivities; }

  /**
   * Lookup goes through the index built by Builder.activities. A name without a leading slash gets
   * one added, so "home.jsf" is looked up as "/home.jsf". The name must be non-empty, because
   * charAt(0) is read before any check. Returns null when no view activity has that id.
   */
  @Override
  public ActivityId getViewActivity(String viewName)
  {
    String viewId = viewName;
    
    if (viewId.charAt(0) != '/')
      viewId = String.format("/%s", viewId);
    
    return mViewActivities.get(viewId);
  }

  @Override
  public Map<String, ManagedBean> getManagedBeans() { return mManagedBeans; }

  @Override
  public ActivityId getExceptionHandlerId() { return mExceptionHandler; }
  
  @Override
  public Security getSecurity() { return mSecurity; }
  
  public boolean addActivity(String activityId, String type, Activity metadata)
  {
    return addActivity(activityId, type, metadata, null);
  }
  
  /**
   * Validation runs in order: modification allowed, non-blank id, non-null type, type allowed for
   * mobile, non-null metadata, and no existing activity with the same id. The id is then written
   * to the node and the node reparsed before the bounded or unbounded checks run. The DOM is
   * touched only if every step passes; a null position appends the node inside this page flow's
   * node.
   */
  protected boolean addActivity(String activityId, 
                                String type, 
                                Activity metadata, DomPosition position)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();
    String id = XmlUtil.nullifyAndTrim(activityId);

    if (id == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_ACTIVITY_ID");
      return false;
    }

    if (type == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_ACTIVITY_TYPE");
      return false;
    }
    
    if (!checkActivityType(type))
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_UNSUPPORTED_ACTIVTY_TYPE", type);
      return false;
    }
    
    if (metadata == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_ACTIVITY_METADATA");
      return false;
    }
    
    DomPosition fixedDP = position;
    
    if (fixedDP == null)
    {
      fixedDP = DomPositionFactory.inside(getNode());
    }

    // The task flow id is null for an unbounded flow, so the same local id yields different keys
    // in different flows.
    ActivityId aid = new ActivityId(getTaskFlowId(), id);
    PageFlow mutableOwner = getMutablePageFlow();
    Activity dupActivity = mutableOwner.getActivities().get(aid);

    if (dupActivity != null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_ACTIVITY_ALREADY_DEFINED", id);
      return false;
    }

    // set the id attribute on the metadata node
    Node metaNode = metadata.getNode();

    // The trimmed id is written before reparsing, so the reparsed activity carries it. For
    // example, " a1 " becomes "a1".
    if (!XmlUtil.setAttributeText(metaNode, "id", id))
    {
      return false;
    }
    
    // reparse the metadata to verify its content
    try
    {
      // The caller's object is replaced by the reparsed one, so the checks below see what the node
      // actually contains. Any exception or a null result rejects the activity.
      metadata = ActivityXmlImpl.parse(pc, metaNode);
    }
    catch (Exception ex)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "PARSE_ACTIVITY_FAILED");
      return false;
    }
    
    if (metadata == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "PARSE_ACTIVITY_FAILED");
      return false;
    }

    // validate the activity against the constraints of an unbounded or
    // bounded task flow
    if (getTaskFlowId() == null)
    {
      if (!unboundedTaskFlowCheck(pc, type, metadata))
        return false;
    }
    else if (!boundedTaskFlowCheck(pc, type, metadata))
      return false;

    // The DOM node is inserted, not the reparsed object; the caller's node is the one that ends up
    // in the document.
    return XmlUtil.insertNode(pc, getNode(), metaNode, fixedDP);
  }

  /**
   * The id lookup only confirms that an activity with that id exists. The node actually removed is
   * the one from the metadata argument.
   */
  public boolean removeActivity(String activityId, Activity metadata)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();
    String id = XmlUtil.nullifyAndTrim(activityId);

    if (id == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_ACTIVITY_ID");
      return false;
    }

    ActivityId aid = new ActivityId(getTaskFlowId(), id);
    PageFlow mutableOwner = getMutablePageFlow();
    Activity doomedMetadata = mutableOwner.getActivities().get(aid);

    if (doomedMetadata == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CANNOT_FIND_ACTIVITY", id);
      return false;
    }

    return XmlUtil.removeNode(getNode(), metadata.getNode());
  }

  /**
   * Returns null, after logging, in three cases: a blank id, no rule for that from-activity, or a
   * mutable context whose rule has no DOM node to edit.
   */
  public ControlFlowRule getControlFlowRule(String fromActivityId)
  {
    ParsingContext pc = getParsingContext();
    String id = XmlUtil.nullifyAndTrim(fromActivityId);

    if (id == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_FROM_ACTIVITY_ID");
      return null;
    }

    ActivityId fid = new ActivityId(getTaskFlowId(), id);
    ControlFlowRule rule = mControlFlowRules.get(fid);

    if (rule == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CONTROL_RULE_NOT_FOUND", id);
      return null;
    }

    if (pc.isMutable() && (rule.getNode() == null))
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NODE_NOT_DETERMINED", id);
      return null;
    }

    return rule;
  }

  public ControlFlowRuleMobile getMobileControlFlowRule(String fromActivityId)
  {
    return (ControlFlowRuleMobile)getControlFlowRule(fromActivityId);
  }

  /**
   * The rule's node is reparsed first. If it has no from-activity id it becomes a wildcard rule.
   * When integrity validation is on, the method rejects a duplicate from-activity, a missing
   * from-activity and any case whose target activity is missing. Only then is the node inserted.
   */
  public boolean addControlFlowRule(ControlFlowRule flowRule)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();

    if (flowRule == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_CONTROL_FLOW_RULE");
      return false;
    }

    // reparse the node; a rule without a from-activity-id becomes a
    // wildcard rule
    ControlFlowRule rule = flowRule;
    ActivityId aid = null;

    try
    {
      rule = ControlFlowRuleXmlImpl.parse(pc, rule.getNode());
      aid = rule.getFromActivityId();
    }
    catch (Exception ex)
    {
      LOG.severe(ex);
      return false;
    }
    
    // An unbounded flow uses the shared wildcard id. A bounded flow builds "*" scoped to its task
    // flow id, so the duplicate lookup below matches how rules are keyed. The "*" is written onto
    // the reparsed rule.
    if (aid == null)
    {
      if (pc.getTaskFlowId() == null)
      {
        aid = ActivityId.WILDCARD_ACTIVITY_ID;
      }
      else
      {
        aid = new ActivityId(pc.getTaskFlowId(), "*");
      }
      
      rule.setFromActivityId("*");
    }

    if (performIntegrityValidation())
    {
      PageFlow mutableOwner = getMutablePageFlow();

      if (mutableOwner != null)
      {
        Map<ActivityId, ControlFlowRule> rules = mutableOwner.getControlFlowRules();
        ControlFlowRule dupRule = rules.get(aid);

        if (dupRule != null)
        {
          XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CONTROL_RULE_ALREADY_DEFINED", aid.getLocalActivityId());
          return false;
        }

        // wildcard rules have no single from activity to look up
        if (aid.getLocalActivityId().indexOf("*") < 0)
        {
          Map<ActivityId, Activity> activities = mutableOwner.getActivities();
          Activity fromActivity = activities.get(aid);

          if (fromActivity == null)
          {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CANNOT_FIND_ACTIVITY", aid.getLocalActivityId());
            return false;
          }
        }

        // The cast holds because the rule was just produced by ControlFlowRuleXmlImpl.parse. The
        // first case with a missing target stops the method.
        for (ControlFlowCase cfCase : ((ControlFlowRuleXmlImpl) rule).getAllCases())
        {
          ActivityId toId = cfCase.getTargetActivityId();
          Map<ActivityId, Activity> activities = mutableOwner.getActivities();
          Activity toActivity = activities.get(toId);

          if (toActivity == null)
          {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CANNOT_FIND_ACTIVITY", toId.getLocalActivityId());
            return false;
          }
        }
      }
    }

    return XmlUtil.insertNode(pc, getNode(), rule.getNode());
  }

  public boolean addMobileControlFlowRule(ControlFlowRuleMobile rule)
  {
    // Only the XML implementation has a DOM node to insert, so other implementations return false
    // without logging.
    if(rule instanceof ControlFlowRuleXmlImpl)
    {
      return addControlFlowRule((ControlFlowRuleXmlImpl)rule);
    }
    return false;
  }
  
  /**
   * The rule is matched by its from-activity id, and the argument's node is the one removed.
   */
  public boolean removeControlFlowRule(ControlFlowRule rule)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();

    if (rule == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_CONTROL_FLOW_RULE");
      return false;
    }

    ActivityId aid = rule.getFromActivityId();
    PageFlow mutableOwner = getMutablePageFlow();
    ControlFlowRule doomedRule = mutableOwner.getControlFlowRules().get(aid);

    if (doomedRule == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_CONTROL_RULE_NOT_FOUND", aid.getLocalActivityId());
      return false;
    }

    return XmlUtil.removeNode(getNode(), rule.getNode());
  }

  public boolean removeMobileControlFlowRule(ControlFlowRuleMobile rule)
  {
    // Other implementations are rejected silently with false, as in addMobileControlFlowRule.
    if(rule instanceof ControlFlowRuleXmlImpl)
    {
      return removeControlFlowRule((ControlFlowRuleXmlImpl)rule);
    }
    return false;
  }
  
  public TaskFlowId getTaskFlowId()
  {
    // A null result marks an unbounded task flow, and addActivity branches on that.
    ParsingContext pc = getParsingContext();
    return pc.getTaskFlowId();
  }
  
  /**
   * Applies only when the type is "view" and the metadata is a View. A bookmark is always
   * rejected. A train stop is rejected only when integrity validation is on and the owner is not a
   * train. The owner is cast to TaskFlowDefinition, so that check needs an owner implementing it.
   */
  private boolean boundedTaskFlowCheck(ParsingContext pc,
                                       String type,
                                       Activity metadata)
  {
    if (type.equals("view") &&
        (metadata instanceof View))
    {
      View viewActivity = (View)metadata;
      
      // bookmarks are disallowed for bounded task flows...
      if (viewActivity.getBookmark() != null)
      {
        XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NO_BOOKMARK_IN_BOUNDED");
        return false;
      }
    
      // train stops are only allowed in task flows that are trains
      TrainStop trainStop = viewActivity.getTrainStop();
      if (performIntegrityValidation())
      {
        TaskFlowDefinition currOwner = (TaskFlowDefinition) getMutablePageFlow();
    
        if (trainStop != null)
        {
          if (!currOwner.isTrain())
          {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NO_TRAIN");
            return false;
          }
        }
      }
    }
    
    return true;
  }
  
  
  /**
   * Because this returns the instance itself, duplicate and existence checks read this page flow's
   * own maps.
   */
  @Override
  public PageFlow getMutablePageFlow() { return this; }
  
  
  private boolean unboundedTaskFlowCheck(ParsingContext pc,
                                         String type,
                                         Activity metadata)
  {
    // Only view activities are checked, and an unbounded flow rejects any train stop whatever the
    // validation setting.
    if (type.equals("view") &&
        (metadata instanceof View))
    {
      View viewActivity = (View)metadata;
      
      // train stops are disallowed for unbounded task flows
      if (viewActivity.getTrainStop() != null)
      {
        XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NO_TRAIN_STOP_IN_UNBOUNDED");
        return false;
      }
    }
    
    return true;
  }
  

  /**
   * Nothing happens for an immutable parsing context. Otherwise every rule must be a
   * ControlFlowRuleXmlImpl and the owner a PageFlowXmlImpl, or the casts throw.
   */
  protected void setUpPageFlow(Collection<ControlFlowRule> rules, PageFlow owner)
  {
    if (owner.getParsingContext().isMutable())
    {
      // hand the mutable owner and its validation setting to each rule
      for (ControlFlowRule rule : rules)
      {
        ((ControlFlowRuleXmlImpl) rule).setMutablePageFlow(owner);
        ((ControlFlowRuleXmlImpl) rule).setPerformIntegrityValidation(((PageFlowXmlImpl)owner).performIntegrityValidation());
      }
    }
  }

  /**
   * Duplicates are detected by bean name in the owner's map. A null owner skips that check and the
   * node is inserted directly.
   */
  public boolean addManagedBean(ManagedBean bean)
  {
    if (!checkModificationAllowed())
      return false;
    
    ParsingContext pc = getParsingContext();

    if (bean == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_MANAGED_BEAN");
      return false;
    }

    // reject a bean whose name is already defined in the owner page flow
    PageFlow mutableOwner = getMutablePageFlow();
    if (mutableOwner != null)
    {
      String beanName = bean.getName();
      ManagedBean dupBean = mutableOwner.getManagedBeans().get(beanName);

      if (dupBean != null)
      {
        XmlUtil.log(LOG, Level.SEVERE, pc, 
                    "DTRT_MANAGED_BEAN_ALREADY_DEFINED", beanName);
        return false;
      }
    }
        
    return XmlUtil.insertNode(pc, getNode(), bean.getNode());
  }

  public boolean removeManagedBean(ManagedBean bean)
  {
    if (!checkModificationAllowed())
      return false;
    
    ParsingContext pc = getParsingContext();
    if (bean == null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_MANAGED_BEAN");
      return false;
    }

    // Membership is tested with containsValue, so the bean must equal one already parsed into this
    // page flow.
    if (!mManagedBeans.containsValue(bean))
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_MANAGED_BEAN_NOT_FOUND");
      return false;
    }

    return XmlUtil.removeNode(getNode(), bean.getNode());

  }

  /**
   * Beans already known are copied first and parsed ones follow, so a parsed bean with an existing
   * name replaces it. LinkedHashMap keeps the name's original position when a value is replaced.
   * Nodes that parse to null are skipped. The duplicate warning is written only when warning
   * logging is enabled, but the replacement happens either way.
   */
  protected static Map<String, ManagedBean> parseBeans(ParsingContext pc,
                                                       List<Node> beanNodes,
                                                       Map<String, ManagedBean> existingBeans)
  {
    int size = beanNodes.size() + existingBeans.size();

    if (size == 0)
    {
      // With no nodes and no existing beans, a shared immutable empty map is returned instead of a
      // new one.
      return Collections.emptyMap();
    }
    // The capacity fits the default 0.75 load factor so filling the map does not resize it. For
    // example, 3 beans give (int)(3 / 0.75) + 1 = 5.
    Map<String, ManagedBean> beans = new LinkedHashMap<String, ManagedBean>((int) (size / 0.75F) +
                                                                            1);
    beans.putAll(existingBeans);
    for (Node beanNode : beanNodes)
    {
      ManagedBean bean = ManagedBeanXmlImpl.parse(pc, beanNode);

      if (bean != null)
      {
        String beanName = bean.getName();
        
        if ((beans.get(beanName) != null) && LOG.isWarning())
        {
          String foundLocation = XmlUtil.getLocation(LOG, pc);

          LOG.warning("DUPLICATE_MANAGED_BEAN",
                      XmlUtil.addLocation(LOG, pc, beanName, foundLocation));
        }
        // a later declaration replaces an earlier one with the same name
        beans.put(beanName, bean);
      }
    }
    
    return beans;
  }

  @Override
  public void setMutablePageFlow(PageFlow owner)
  {
    // a page flow is its own mutable page flow; nothing to store
  }
  

  public boolean setExceptionHandlerId(String id)
  {
    // The id is stored through the inherited setNodeValue under the "exception-handler" element
    // name, and its boolean result is returned.
    return setNodeValue("exception-handler", id);
  }
  
  // mobile task flows only accept the mobile activity types
  private boolean checkActivityType(String type)
  {
    // A non-mobile flow accepts any type here. A mobile flow accepts only types in
    // ActivityType.MOBILE_ACTIVITIES.
    if (!getParsingContext().isMobile())
      return true;

    if (ActivityType.MOBILE_ACTIVITIES.contains(type))
      return true;

    return false;
  }
  

  /**
   * Every map starts as an empty immutable map, so a builder that never sets one still produces
   * non-null maps.
   */
  public static class Builder 
    extends UIInfoXmlImpl.Builder
  {
    private Map<ActivityId, ControlFlowRule> mControlFlowRules = 
        Collections.emptyMap();
    private Map<ActivityId, Activity>        mActivities = Collections.emptyMap();
    private Map<String, ActivityId>          mViewActivities = Collections.emptyMap();
    private Map<String, ManagedBean>         mManagedBeans = Collections.emptyMap();
    private ActivityId                       mExceptionHandler;
    private Security                         mSecurity;
  
    public PageFlowXmlImpl.Builder activities(Map<ActivityId, Activity> activities)
    {
      mActivities = activities;
      // map each view id to its view activity; the first one for a view id
      // is kept and later duplicates are only reported
      mViewActivities = new HashMap<String, ActivityId>(activities.size());
      for (Map.Entry<ActivityId, Activity> entry : activities.entrySet())
      {
        Activity activity = entry.getValue();
        
        if (activity.getType() == "view")
        {
          // Every activity whose type is "view" must carry ViewXmlImpl metadata, or this cast
          // throws.
          ViewXmlImpl impl = (ViewXmlImpl) activity.getMetadataObject();
          String viewId = impl.getViewId();
          // A view without an explicit view id is indexed under the default id ViewIdUtils derives
          // from its activity id.
          viewId = (viewId == null) ? ViewIdUtils.getDefaultViewId(activity.getId()) : viewId;
          ActivityId existing = mViewActivities.get(viewId);

          if (existing != null)
          {
            XmlUtil.log(PageFlowXmlImpl.LOG, Level.WARNING, 
                        activity.getParsingContext(), "DUPLICATE_VIEW_ID", viewId);
          }
          else
            mViewActivities.put(viewId, entry.getKey());
        }
      }
    
      return this;
    }
  
    public PageFlowXmlImpl.Builder controlFlowRules(Map<ActivityId, ControlFlowRule> controlFlowRules)
    {
      mControlFlowRules = controlFlowRules;
      return this;
    }
  
    public PageFlowXmlImpl.Builder beans(Map<String, ManagedBean> beans)
    {
      mManagedBeans = beans;
      return this;
    }
  
    public PageFlowXmlImpl.Builder exceptionHandler(ActivityId exceptionHandler)
    {
      mExceptionHandler = exceptionHandler;
      return this;
    }
  
    public PageFlowXmlImpl.Builder security(Security security)
    {
      mSecurity = security;
      return this;
    }
  
    @Override
    public PageFlowXmlImpl build()
    {
      // build() delegates to init so subclass builders can fill their own instances with the same
      // fields.
      PageFlowXmlImpl built = new PageFlowXmlImpl();
      init(built);
      return built;
    }
  
    protected void init(PageFlowXmlImpl built)
    {
      super.init(built);
      // unmodifiableMap returns a read-only view, not a copy, so the built object shares the maps
      // passed to the builder.
      built.mActivities = Collections.unmodifiableMap(mActivities);
      built.mViewActivities = Collections.unmodifiableMap(mViewActivities);
      built.mControlFlowRules = Collections.unmodifiableMap(mControlFlowRules);
      built.mManagedBeans = Collections.unmodifiableMap(mManagedBeans);
      built.mExceptionHandler = mExceptionHandler;
      built.mSecurity = mSecurity;
    }
  }

  
  protected PageFlowXmlImpl()
  {
    super();
  }

  /**
   * The copy shares the same map and object references as the source; nothing is duplicated.
   */
  protected PageFlowXmlImpl(PageFlowXmlImpl pageFlow)
  {
    super(pageFlow);
    mControlFlowRules = pageFlow.mControlFlowRules;
    mActivities = pageFlow.mActivities;
    mViewActivities = pageFlow.mViewActivities;
    mManagedBeans = pageFlow.mManagedBeans;
    mExceptionHandler = pageFlow.mExceptionHandler;
    mSecurity = pageFlow.mSecurity;
  }
  
  private Map<ActivityId, ControlFlowRule> mControlFlowRules;
  private Map<ActivityId, Activity> mActivities;
  private Map<String, ManagedBean> mManagedBeans;
  private ActivityId mExceptionHandler;
  private Security mSecurity;

  /**
   * Keyed by view id as computed in Builder.activities; getViewActivity reads it after adding a
   * leading slash.
   */
  private Map<String, ActivityId> mViewActivities;

  /**
   * Shared by the nested Builder, which logs duplicate view ids through it.
   */
  private static final ADFLogger LOG = LogUtils.createADFLogger(PageFlowXmlImpl.class);
}
