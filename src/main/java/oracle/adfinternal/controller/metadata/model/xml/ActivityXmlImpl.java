package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.activity.UnknownActivityTypeException;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 * This class represents a generic activity in a task flow. It is used to
 * parse an activity from the descriptor; the type-specific data of the
 * activity is held in its metadata object.
 * </p>
 */
public class ActivityXmlImpl
  extends UIInfoXmlImpl
  implements Activity
{

  /**
   * Returns the Activity identifier.
   *
   * @return the activity id
   */
  public ActivityId getId()
  {
    return mActivityId;
  }

  /**
   * Returns the id attribute of this Activity as an (unique within a task flow) activity
   * id string. If a fully qualified {@link ActivityId} is set, this method returns
   * {@link ActivityId#getLocalActivityId()} for it; otherwise it returns the plain
   * id attribute string.
   * @return the Activity identifier string.
   */
  public String getIdAttribute()
  {
    if (mActivityId != null)
    {
      return mActivityId.getLocalActivityId();
    }
    else
    {
      return super.getIdAttribute();
    }
  }

  /**
   * Returns the activity type.
   *
   * @return the type, for example, view, method-call, etc
   */
  public String getType()
  {
    return mActivityType;
  }

  /**
   * Returns the metadata object for this activity.
   *
   * @return the metadata object.
   */
  public Object getMetadataObject()
  {
    return mMetadataObject;
  }
  
  /**
   * Set the metadata object for the activity.
   * 
   * @param metadataObject 
   */
  protected void setMetadataObject(Object metadataObject)
  {
    mMetadataObject = metadataObject;
  }
  
  /**
   * parse an activity from the given parsing context and DOM node.
   *
   * @param pc 
   * @param node 
   * @return the activity
   */
  public static Activity parse(ParsingContext pc, Node node)
  {
    ActivityId id = null;
    
    String idString = XmlUtil.getAttributeText(node, "id");
    if (idString == null)
    {
      if (LOG.isWarning())
      {
        LOG.warning("PARSE_ACTIVITY_ID_FAIL_WITH_XML", 
                    XmlUtil.addLocation(LOG, pc, "null", 
                                        XmlUtil.getNodeAsXml(node)));
      }
      return null;
    }
    else
    {
      try
      {
        id = new ActivityId(pc.getTaskFlowId(), idString);
      }
      catch (IllegalArgumentException iaex)
      {
        if (LOG.isWarning())
        {
          LOG.warning("PARSE_ACTIVITY_ID_FAIL_WITH_XML", 
                      XmlUtil.addLocation(LOG, pc, idString, 
                                          XmlUtil.getNodeAsXml(node)));
        }
        LOG.finest(iaex);
        return null;
      }
    }

    String type = node.getNodeName();
    ActivityParsingLogic activityLogic = null;
    Object metadata;
    try
    {
      activityLogic = ActivityParsingLogicFactory.getActivityParsingLogic(type);
      metadata = null;
    }
    catch (UnknownActivityTypeException uatex)
    {
      if (LOG.isWarning())
      {
        LOG.warning("PARSE_UNKNOWN_ACTIVITY_TYPE", 
                    XmlUtil.addLocation(LOG, pc, type, 
                                        XmlUtil.getNodeAsXml(node)));
        LOG.finest(uatex);
      }
      return null;
    }

    try
    {
      metadata = activityLogic.parseMetadata(pc, (Element)node);
    }
    catch (Exception ex)
    {
      if (LOG.isWarning())
      {
        LOG.warning("PARSE_ACTIVITY_FAILED", 
                    XmlUtil.addLocation(LOG, pc, type, idString, 
                                        XmlUtil.getNodeAsXml(node)));
      }
      LOG.finest(ex);
      return null;
    }
    if (metadata == null)
    {
      if (LOG.isWarning())
      {
        LOG.warning("PARSE_ACTIVITY_FAILED", 
                    XmlUtil.addLocation(LOG, pc, type, idString, 
                                        XmlUtil.getNodeAsXml(node)));
      }
      return null;
    }

    ActivityXmlImpl activity = (ActivityXmlImpl)metadata;
    activity.setId(id);
    
    return activity;
  }

  /**
   * setId sets the Activity identifier.
   *
   * @param activityId 
   */
  private void setId(ActivityId activityId)
  {
    mActivityId = activityId;
  }

  /**
   * equivalent implementation.
   *
   * @param other 
   * @return boolean true if this instance is equivalent to the other instance.
   */
  public boolean equivalent(ActivityXmlImpl other)
  {
    if (this == other)
    {
      return true;
    }

    if (other == null)
    {
      return false;
    }

    boolean result =
      equals(mActivityId, other.mActivityId) && equals(mActivityType, other.mActivityType) &&
      super.equivalent(other);
    
    if (!result)
      return false;
    
    Object otherObject = other.getMetadataObject();

    if (mActivityType.equals("view"))
    {
      return ((ViewXmlImpl)mMetadataObject).equivalent(((ViewXmlImpl)otherObject));
    }
    else
    if (mActivityType.equals("method-call"))
    {
      return ((MethodCallXmlImpl)mMetadataObject).equivalent(((MethodCallXmlImpl)otherObject));
    }
    else
    if (mActivityType.equals("task-flow-call"))
    {
      return ((TaskFlowCallXmlImpl)mMetadataObject).equivalent(((TaskFlowCallXmlImpl)otherObject));
    }
    else
    if (mActivityType.equals("router"))
    {
      return ((RouterXmlImpl)mMetadataObject).equivalent(((RouterXmlImpl)otherObject));
    }
    else
    if (mActivityType.equals("save-point-restore"))
    {
      return ((SavePointRestoreXmlImpl)mMetadataObject).equivalent(((SavePointRestoreXmlImpl)otherObject));
    }
    else
    if (mActivityType.equals("url-view"))
    {
      return ((UrlViewXmlImpl)mMetadataObject).equivalent(((UrlViewXmlImpl)otherObject));
    }
    
    return true;
  }
  
  // private fields
  private ActivityId mActivityId;
  private String mActivityType;
  private Object mMetadataObject;
  
  //protected no-arg ctor for use by SubClass's builders etc
  protected ActivityXmlImpl()
  {
    super();    
  }
  
  //protected copy ctor for use by SubClass's builders etc
  protected ActivityXmlImpl(ActivityXmlImpl activity)
  {
    super(activity);
    mActivityId   = activity.mActivityId;
    mActivityType = activity.mActivityType;
    mMetadataObject = activity.mMetadataObject;
  }

  protected static class Builder  extends UIInfoXmlImpl.Builder
  {
    private ActivityId mActivityId;
    private String mActivityType;
    private Object mMetadataObject;
    
    public Builder()
    {
      
    }

   /**
    * @param activityId
    */
   public ActivityXmlImpl.Builder activityId(ActivityId activityId)
    {
      mActivityId = activityId;
      return  this;
    }

   public ActivityXmlImpl.Builder activityType(String activityType)
    {
      mActivityType = activityType;
      return  this;
    }
    
   public ActivityXmlImpl.Builder metadataObject(Object metadataObject)
    {
      mMetadataObject = metadataObject;
      return  this;
    }

   /**
    * @return ActivityXmlImpl
    */
   public ActivityXmlImpl build()
    {
      ActivityXmlImpl built = new ActivityXmlImpl();
      init(built);
      return built; 
    }
    
    protected void init(ActivityXmlImpl built)
    {
      super.init(built);
      built.mActivityId   = mActivityId;
      built.mActivityType = mActivityType ;
      built.mMetadataObject = mMetadataObject;
    }
  }
  
  private static final ADFLogger LOG = LogUtils.createADFLogger(ActivityXmlImpl.class);
}
