package oracle.adfinternal.controller.metadata.model.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.activity.UnknownActivityTypeException;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;

/**
 * A Factory for implementation of ActivityParsingLogic.
 * 
 */
public class ActivityParsingLogicFactory
{
  protected ActivityParsingLogicFactory()
  {
  }

  private static final int ACTIVITY_NUMBER = 12;
  @CodeSharingSafe("MutableStaticField")
  private static final Map<String,ActivityParsingLogic> ACTIVITY_IMPLS = init();


  private static Map<String, ActivityParsingLogic> init()
  {
    Map<String, ActivityParsingLogic> activityImpls = 
      new HashMap<String, ActivityParsingLogic>(ACTIVITY_NUMBER);

    activityImpls.put("method-call", new MethodCallXmlImpl());
    activityImpls.put("save-point-restore", new SavePointRestoreXmlImpl());
    activityImpls.put("task-flow-call", new TaskFlowCallXmlImpl());
    activityImpls.put("task-flow-return", new TaskFlowReturnXmlImpl());
    activityImpls.put("router", new RouterXmlImpl());
    activityImpls.put("view", new ViewXmlImpl());
    activityImpls.put("url-view", new UrlViewXmlImpl());
    activityImpls.put("parent-action", new ParentActionXmlImpl());

    return Collections.unmodifiableMap(activityImpls);
  }

  /**
   * Retrieving an instance of ActivityParsingLogic
   * 
   * @param activityType corresponds to the XML node name of the implementation
   * @return instance of ActivityParsingLogic
   * @throws UnknownActivityTypeException when it cannot find a implementation for the given type
   */
  public static ActivityParsingLogic getActivityParsingLogic(String activityType)
    throws UnknownActivityTypeException
  {
    ActivityParsingLogic impl = ACTIVITY_IMPLS.get(activityType);

    if (impl == null)
    {
      throw new UnknownActivityTypeException(activityType);
    }
    return impl;
  }

  /**
   * Returns if the given string is a valid ADF Controller activity type or not.
   * 
   * @param name activity type name to check
   * @return true if it is valid activity name
   */
  public static boolean isValidActivityType(String name)
  {
    return ACTIVITY_IMPLS.keySet().contains(name);
  }
}
