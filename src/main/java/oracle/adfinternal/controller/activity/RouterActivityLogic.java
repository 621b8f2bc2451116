package oracle.adfinternal.controller.activity;

import oracle.adf.controller.metadata.model.Router;
import oracle.adf.controller.metadata.model.RouterCase;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.Utils;

/**
 * The logic of router activities: the outcome of the first case whose
 * expression is true, else the default outcome, becomes the outcome that
 * routing continues with.
 */
public class RouterActivityLogic extends ActivityLogicImpl
{
  @Override
  public void execute(AdfcContext adfcContext, RoutingState routingState,
                      Object metadata)
  {
    Router router = (Router)metadata;
    checkReadPermission(routingState);

    String outcome = null;
    for (RouterCase routerCase : router.getCases())
    {
      if (isTrue(router, routerCase.getExpression()))
      {
        outcome = routerCase.getOutcome();
        break;
      }
    }
    if (outcome == null)
    {
      outcome = router.getDefaultOutcome();
    }

    if (LOG.isFine())
    {
      LOG.fine(String.format("ADFc: router '%s' routes with outcome '%s'",
                             routingState.getCurrentActivity(), outcome));
    }

    routingState.setCurrentFromAction(null);
    routingState.setCurrentOutcome(outcome);
  }

  // A case holds when its expression gives Boolean true or the String "true".
  private boolean isTrue(Router router, String expression)
  {
    String msg = null;
    if (LOG.isFinest())
    {
      msg = "case expression in router activity with ID = " +
            router.getIdAttribute() + " defined in " +
            router.getParsingContext();
    }
    Object value = Utils.getEvaluatedOrConvertedValue(expression, Object.class, msg);
    if (value instanceof Boolean)
    {
      return ((Boolean)value).booleanValue();
    }
    if (value instanceof String)
    {
      return Boolean.parseBoolean((String)value);
    }
    return false;
  }

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(RouterActivityLogic.class);
}
