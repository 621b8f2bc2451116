package oracle.adfinternal.controller.util;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.Visibility;
import oracle.adf.controller.metadata.model.VisibilityType;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.metadata.model.xml.VisibilityXmlImpl;

/**
 * Security checks of the controller.
 */
public final class SecurityUtils
{
  private SecurityUtils()
  {
  }

  /**
   * Tells whether a task flow may be invoked by URL. Its
   * <code>visibility</code> decides: <code>url-invoke-allowed</code> allows,
   * <code>url-invoke-disallowed</code> forbids; with neither, a task flow may
   * be invoked by URL when it has no initializer and its default activity is
   * a view.
   * @param taskFlowId the task flow, possibly null
   * @return whether the task flow exists and may be invoked by URL
   */
  public static boolean invokeURLAllowed(TaskFlowId taskFlowId)
  {
    if (taskFlowId == null)
      return false;
    TaskFlowDefinition definition = MetadataService.getInstance().getTaskFlowDefinition(taskFlowId);
    if (definition == null)
      return false;

    VisibilityType type = VisibilityType.UNSET;
    Visibility visibility = definition.getVisibility();
    if (visibility instanceof VisibilityXmlImpl)
      type = ((VisibilityXmlImpl)visibility).invokeUrlAllowed();

    boolean allowed;
    if (type == VisibilityType.ALLOWED)
    {
      allowed = true;
    }
    else if (type == VisibilityType.DISALLOWED)
    {
      allowed = false;
    }
    else
    {
      Activity defaultActivity = null;
      if (definition.getDefaultActivityId() != null)
        defaultActivity = definition.getActivities().get(definition.getDefaultActivityId());
      allowed = definition.getInitializer() == null && defaultActivity != null &&
                "view".equals(defaultActivity.getType());
    }

    if (LOG.isFine())
      LOG.fine("ADFc: task flow " + taskFlowId + " URL invoke (" + type + ") allowed = " + allowed);
    return allowed;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(SecurityUtils.class);
}
