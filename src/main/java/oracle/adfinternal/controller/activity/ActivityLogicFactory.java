package oracle.adfinternal.controller.activity;

import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.activity.UnknownActivityTypeException;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;

/**
 * Hands out the logic of each activity type. The logic objects keep no
 * state of their own, so one instance of each serves every request.
 */
public final class ActivityLogicFactory
{
  private ActivityLogicFactory()
  {
  }

  /**
   * Returns the logic of an activity type.
   * @param type the activity type, as in the metadata (view, router, ...)
   * @return the logic of the type
   * @throws UnknownActivityTypeException if no logic implements the type
   */
  public static ActivityLogic getActivityImplementation(String type)
    throws UnknownActivityTypeException
  {
    ActivityLogic logic = (type == null) ? null : sLogic.get(type);
    if (logic == null)
    {
      throw new UnknownActivityTypeException(type);
    }
    return logic;
  }

  @CodeSharingSafe("MutableStaticField")
  private static final Map<String, ActivityLogic> sLogic =
    new HashMap<String, ActivityLogic>();

  static
  {
    sLogic.put("view", ViewActivityLogic.getInstance());
    sLogic.put("url-view", new UrlViewActivityLogic());
    sLogic.put("router", new RouterActivityLogic());
    sLogic.put("method-call", new MethodCallActivityLogic());
    sLogic.put("task-flow-call", new TaskFlowCallActivityLogic());
    sLogic.put("task-flow-return", new TaskFlowReturnActivityLogic());
    sLogic.put("parent-action", new ParentActionActivityLogic());
    sLogic.put("save-point-restore", new SavePointRestoreActivityLogic());
  }
}
