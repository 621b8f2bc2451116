/*
 * Runs a URL view activity: after a read-permission check, it evaluates the activity's URL
 * expression, evaluates each configured parameter to a string, appends the parameters to the URL
 * and redirects the root view port there. It then clears the routing state's from-action and
 * outcome and marks routing complete. Both the whole execution and the parameter evaluation are
 * timed, and each timer is cleaned up in a finally block even when an exception escapes.
 */
package oracle.adfinternal.controller.activity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.controller.metadata.model.UrlView;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.UrlParams;
import oracle.adfinternal.controller.util.Utils;

public class UrlViewActivityLogic extends ActivityLogicImpl {
    private static final ADFLogger
        LOG = LogUtils.createADFLogger(UrlViewActivityLogic.class);

    @Override
    public void execute(AdfcContext adfcContext, RoutingState routingState,
                        Object metadata)  {

        final Timer timer =
            LogUtils.getTimer(ControllerTimerDef.ACTIVITY_URL_VIEW_EXECUTE);
        try {
            timer.start();
            if (LOG.isFine()) {
                LOG.fine("ADFc: executing UrlView activity: " +
                         routingState.getCurrentActivity().getLocalActivityId());
            }

            UrlView urlView =
                (UrlView)metadata;
            
            // Runs before any URL or parameter expression is evaluated.
            checkReadPermission(routingState);

            // Build the URL by evaluating parameters
            String urlExpression = urlView.getUrl();

            // The message is built only when finest logging is on; otherwise null is passed to the
            // evaluation, so no string building happens.
            String msg = null;
            if (LOG.isFinest()) {
                StringBuilder sb = 
                    new StringBuilder("url defined in url view activity " + "with ID = " +
                                      urlView.getIdAttribute());
                sb.append(" defined in ");
                sb.append(urlView.getParsingContext().toString());
                msg = sb.toString();
            } 
            String url =
                (String)Utils.getEvaluatedOrConvertedValue(urlExpression, String.class, msg);


            // A URL expression that evaluates to null fails the activity with URL_NULL instead of
            // redirecting.
            if (url == null) throw Utils.createAndLogActivityLogicException(ExceptionKey.URL_NULL, null);

            Map<String,String> params = getParameterValues(urlView);
            
            // Each call receives the URL returned by the previous one, so parameters accumulate.
            // Their order follows HashMap iteration, not declaration order. An encoding failure
            // becomes an activity logic exception carrying the original cause.
            for (Map.Entry<String,String> entry : params.entrySet()) {
                try {
                    url = UrlParams.addUrlParam(url, entry.getKey(), entry.getValue());
                }catch(UnsupportedEncodingException ex) {
                    throw Utils.createAndLogActivityLogicException(ExceptionKey.URL_REMOTE_ENCODE_FAILED, ex) ;
                }
            }

            if (LOG.isFine()) {
                LOG.fine("ADFc: redirecting root view port to: " + url);
            }

            // The redirect targets the root view port reached from the current one, not the
            // current view port itself.
            ViewPortContextImpl rootViewPort = adfcContext.getCurrentViewPort().getRootViewPortImpl();
            
            // Redirect to the computed url
            rootViewPort.redirectToUrl(url);

            // When redirecting to a URL, we reset the current from action
            // etc right away.
            routingState.setCurrentFromAction(null);
            routingState.setCurrentOutcome(null);
            routingState.setRoutingComplete(true);
        
            // Reached only when no exception was thrown; cleanup in the finally block runs on both
            // paths.
            timer.stop();

        } finally {
            timer.cleanup();
        }
    }
    
    @Override
    public boolean canPublishPreNavigateEvent() {
        // URL view activities allow a pre-navigate event to be published.
        return true;
    }
    
    /**
     * Maps each parameter name to its evaluated value, converted by UrlParams. With no parameters
     * the map is empty and the URL is left unchanged. If two parameters share a name, the one
     * iterated later replaces the earlier.
     */
    private Map<String,String> getParameterValues(UrlView urlView) {

        Map<String,String> params = new HashMap<String,String>();

        final Timer timer =
            LogUtils.getTimer(ControllerTimerDef.URL_VIEW_GET_PARAMETER_VALUES);
        try {
            timer.start();
            String expression = null;
            for (UrlParameter parameter: urlView.getUrlParameters().values()) {
                expression = parameter.getValueExpression();
                String msg = null;
                if (LOG.isFinest()) {
                    StringBuilder sb = new StringBuilder("url parameter defined in url view activity with ID = ");
                    sb.append(urlView.getIdAttribute());
                    sb.append(" defined in ");
                    sb.append(urlView.getParsingContext().toString());
                    msg = sb.toString();
                }
                Object value =
                    Utils.getEvaluatedOrConvertedValue(expression, String.class, msg);

                String valueString = UrlParams.convertParameterToString(value, parameter);
                params.put(parameter.getName(), valueString);
            }
            // Stopped only after every parameter has been evaluated without error.
            timer.stop();

            return params;

        } finally {
            timer.cleanup();
        }
    }
}
