package oracle.adfinternal.controller.util;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.ViewPortContextImpl;

/**
 * Helpers that read the task flow a view port is running: the top entry of
 * its page flow stack.
 */
public final class StateUtils
{
  private StateUtils()
  {
  }

  /**
   * @return the page flow running in the current view port, or null if
   *         there is no current view port
   */
  public static PageFlow getCurrentPageFlow()
  {
    ViewPortContextImpl viewPort = AdfcContext.getCurrentInstance().getCurrentViewPort();
    if (viewPort == null)
      return null;
    return getCurrentPageFlow(viewPort);
  }

  /**
   * @param viewPort a view port
   * @return the page flow running in the view port: the definition of its
   *         current bounded task flow, or the unbounded page flow of
   *         adfc-config; null if that definition is not found
   */
  public static PageFlow getCurrentPageFlow(ViewPortContextImpl viewPort)
  {
    TaskFlowId taskFlowId = getCurrentTaskFlowDefinitionId(viewPort);
    MetadataService metadataService = MetadataService.getInstance();
    if (taskFlowId == null)
      return metadataService.getAdfPageFlow();
    return metadataService.getTaskFlowDefinition(taskFlowId);
  }

  /**
   * @param viewPort a view port
   * @return the id of the task-flow-call activity that called the task flow
   *         running in the view port, or null (the unbounded page flow, a
   *         task flow called by URL, a region's task flow)
   */
  public static ActivityId getCurrentTaskFlowId(ViewPortContextImpl viewPort)
  {
    PageFlowStackEntry entry = viewPort.getPageFlowStack().peek();
    return (entry == null) ? null : entry.getTaskFlowCallActivityId();
  }

  /**
   * @param viewPort a view port
   * @return the id of the task flow definition running in the view port, or
   *         null for the unbounded page flow
   */
  public static TaskFlowId getCurrentTaskFlowDefinitionId(ViewPortContextImpl viewPort)
  {
    PageFlowStackEntry entry = viewPort.getPageFlowStack().peek();
    return (entry == null) ? null : entry.getTaskFlowDefinitionId();
  }

  /**
   * @param viewPort a view port
   * @return whether the view port runs the unbounded page flow
   */
  public static boolean inAdfPageFlow(ViewPortContextImpl viewPort)
  {
    PageFlowStackEntry entry = viewPort.getPageFlowStack().peek();
    return entry == null || entry.isAdfPageFlow();
  }
}
