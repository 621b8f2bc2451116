package oracle.adfinternal.controller.util;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.Visibility;
import oracle.adf.controller.metadata.model.VisibilityType;
import oracle.adf.share.logging.ADFLogger;

/**
 * Security checks of the controller.
 */
public final class SecurityUtils
{
  private SecurityUtils()
  {
  }

  /**
   * Tells whether a task flow may be invoked by URL: its
   * <code>visibility</code> says <code>url-invoke-allowed</code>.
   * @param taskFlowId the task flow, possibly null
   * @return whether the task flow exists and may be invoked by URL
   */
  public static boolean invokeURLAllowed(TaskFlowId taskFlowId)
  {
    TaskFlowDefinition definition =
      (taskFlowId == null) ? null : MetadataService.getInstance().getTaskFlowDefinition(taskFlowId);
    Visibility visibility = (definition == null) ? null : definition.getVisibility();
    boolean allowed = visibility != null && visibility.invokeUrlAllowed() == VisibilityType.ALLOWED;

    if (LOG.isFine())
      LOG.fine("ADFc: task flow " + taskFlowId + " URL invoke allowed = " + allowed);
    return allowed;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(SecurityUtils.class);
}
