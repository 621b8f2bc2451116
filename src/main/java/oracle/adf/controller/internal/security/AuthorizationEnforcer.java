package oracle.adf.controller.internal.security;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Enforces the permissions on task flows and views. This host has no
 * security provider (no permission policy to consult), so every check
 * passes: the methods return normally and grant the permission.
 */
public final class AuthorizationEnforcer
{
  private AuthorizationEnforcer()
  {
  }

  /**
   * Checks that the current user may read the definition of a task flow.
   * Without a security provider the permission is granted.
   *
   * @param taskFlowId the task flow
   */
  public static void checkRead(TaskFlowId taskFlowId)
  {
    if (LOG.isFinest())
      LOG.finest("ADFc: No security provider; read permission granted on " + taskFlowId);
  }

  /**
   * Checks that the current user may perform an operation on a view of a
   * task flow. Without a security provider the permission is granted.
   *
   * @param taskFlowId the task flow of the view, null for the unbounded task flow
   * @param view the view activity
   * @param operation the operation
   */
  public static void checkPermission(TaskFlowId taskFlowId, View view, OperationType operation)
  {
    if (LOG.isFinest())
      LOG.finest("ADFc: No security provider; " + operation + " permission granted on view " +
                 view.getIdAttribute() + " of " + taskFlowId);
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(AuthorizationEnforcer.class);
}
