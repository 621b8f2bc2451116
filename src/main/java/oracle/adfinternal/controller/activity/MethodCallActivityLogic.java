/*
 * Runs a method call activity in a fixed order: the read permission check, then each parameter is
 * evaluated into two parallel arrays, then the method expression is invoked under a timer. Only
 * after that are the result and the outcome handed back. Both a class that cannot be found and a
 * failed invocation are logged as a warning and thrown as the same ActivityLogicException. When
 * either is thrown, no return value is stored and routing's outcome is left as it was.
 */
package oracle.adfinternal.controller.activity;

import java.util.List;

import oracle.adf.controller.activity.ActivityLogicException;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.MethodCall;
import oracle.adf.controller.metadata.model.Parameter;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.Utils;

/**
 * The logic of method call activities: invokes the method expression with
 * the evaluated parameters, stores the result through the return value
 * expression, and continues routing with the fixed outcome or, for
 * to-string, the result's string form.
 */
public class MethodCallActivityLogic extends ActivityLogicImpl
{
  @Override
  public void execute(AdfcContext adfcContext, RoutingState routingState,
                      Object metadata)
  {
    MethodCall methodCall = (MethodCall)metadata;
    // The check runs before any parameter expression is evaluated or the method is invoked.
    checkReadPermission(routingState);

    ActivityId activityId = routingState.getCurrentActivity();
    String method = methodCall.getMethod();
    String description =
      "method call activity with ID = " + methodCall.getIdAttribute();
    String resourceName = String.valueOf(methodCall.getParsingContext());

    // Stays null unless finest logging is on; it is passed as context to evaluation and
    // invocation.
    String msg = null;
    if (LOG.isFinest())
    {
      msg = description + " defined in " + resourceName;
    }

    // Evaluate the parameters in their order
    List<Parameter> params = methodCall.getParameters();
    // A null parameter list counts as no parameters, so invokeMethod gets two empty arrays.
    int count = (params == null) ? 0 : params.size();
    // Index i in both arrays describes the same parameter, in the order the metadata lists them.
    Class[] paramTypes = new Class[count];
    Object[] paramValues = new Object[count];
    for (int i = 0; i < count; i++)
    {
      Parameter param = params.get(i);
      String type = param.getType();
      if (type == null)
      {
        // no class given: the value as it evaluates
        paramTypes[i] = Object.class;
        paramValues[i] = Utils.getEvaluatedOrStringValue(param.getValueExpression());
        continue;
      }
      try
      {
        paramTypes[i] = Utils.getClassConsideringPrimitives(type, this);
      }
      catch (ClassNotFoundException e)
      {
        // Throwing here skips the remaining parameters and the invocation.
        ActivityLogicException ex =
          new ActivityLogicException(ExceptionKey.INVOKE_METHOD_FAILED, e,
                                     new Object[] { method, description,
                                                    resourceName });
        LOG.warning(ex);
        throw ex;
      }
      // The value is converted to the class just resolved.
      paramValues[i] =
        Utils.getEvaluatedOrConvertedValue(param.getValueExpression(),
                                           paramTypes[i], msg);
    }

    // The timer is keyed by the activity id's string form.
    Timer timer =
      LogUtils.getTimer(ControllerTimerDef.ACTIVITY_METHOD_CALL_EXECUTE,
                        String.valueOf(activityId));
    ELInterface el = ELInterface.getInstance();
    Object result;
    try
    {
      result = el.invokeMethod(method, paramTypes, paramValues, msg, timer);
    }
    catch (Exception e)
    {
      // Any exception from the invocation ends up here.
      ActivityLogicException ex =
        new ActivityLogicException(ExceptionKey.INVOKE_METHOD_FAILED, e,
                                   new Object[] { method, description,
                                                  resourceName });
      LOG.warning(ex);
      throw ex;
    }

    String returnValue = methodCall.getReturnValue();
    // Without a return value expression, the result is dropped.
    if (returnValue != null)
    {
      el.setExpression(returnValue, result);
    }

    String outcome = methodCall.getDefaultOutcome();
    // With a default outcome "done" and to-string set, a result of 42 gives outcome "42". A null
    // result keeps "done".
    if (methodCall.convertToString() && result != null)
    {
      outcome = result.toString();
    }

    if (LOG.isFine())
    {
      LOG.fine(String.format("ADFc: method call '%s' returned '%s', outcome '%s'",
                             activityId, result, outcome));
    }

    routingState.setCurrentFromAction(null);
    routingState.setCurrentOutcome(outcome);
  }

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(MethodCallActivityLogic.class);
}
