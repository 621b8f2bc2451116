package oracle.adf.controller.internal;

import javax.faces.context.FacesContext;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Adapts a custom navigation handler, loaded as a service, to the control
 * flow engine: the adapter forwards each call to the custom handler and
 * traces its answers.
 */
public final class AdfcNavigationHandlerAdapter
{
  private AdfcNavigationHandlerAdapter()
  {
  }

  /**
   * @param handler a custom navigation handler, or null
   * @return the handler the engine calls, or null when there is no handler
   */
  public static AdfcNavigationHandler adapt(AdfcNavigationHandler handler)
  {
    return (handler == null) ? null : new Adapter(handler);
  }

  private static final class Adapter extends AdfcNavigationHandler
  {
    Adapter(AdfcNavigationHandler handler)
    {
      mHandler = handler;
    }

    @Override
    public ActivityId handleNavigation(FacesContext facesContext, String fromAction,
                                       String outcome)
    {
      ActivityId next = mHandler.handleNavigation(facesContext, fromAction, outcome);
      if (LOG.isFinest())
        LOG.finest("ADFc: Custom navigation handler " + mHandler.getClass().getName() +
                   " mapped action '" + fromAction + "', outcome '" + outcome + "' to " + next);
      return next;
    }

    @Override
    public Activity getActivity(FacesContext facesContext, ActivityId activityId)
    {
      Activity activity = mHandler.getActivity(facesContext, activityId);
      if (LOG.isFinest())
        LOG.finest("ADFc: Custom navigation handler " + mHandler.getClass().getName() +
                   ((activity == null) ? " defines no activity " : " defines activity ") + activityId);
      return activity;
    }

    private final AdfcNavigationHandler mHandler;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(AdfcNavigationHandlerAdapter.class);
}
