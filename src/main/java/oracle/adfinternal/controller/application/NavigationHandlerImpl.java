package oracle.adfinternal.controller.application;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.faces.application.ConfigurableNavigationHandler;
import javax.faces.application.NavigationCase;
import javax.faces.application.NavigationHandler;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.engine.ControlFlowEngine;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * The JSF navigation handler of the controller. An action outcome is routed
 * through the control flow rules of the current task flow by the
 * ControlFlowEngine. When no activity is reached and the request is in the
 * unbounded task flow (an ADF page flow), the navigation handler it
 * decorates gets the outcome, so that faces-config navigation rules keep
 * working there.
 */
public class NavigationHandlerImpl extends ConfigurableNavigationHandler
{
  /**
   * @param wrapped the navigation handler this one decorates
   */
  public NavigationHandlerImpl(NavigationHandler wrapped)
  {
    mWrapped = wrapped;
  }

  /**
   * Routes an action outcome through the control flow rules, or hands it
   * to the decorated handler.
   */
  @Override
  public void handleNavigation(FacesContext facesContext, String fromAction,
                               String outcome)
  {
    ExternalContext extContext = facesContext.getExternalContext();
    // A null outcome means: stay on the current view
    if (outcome != null && AdfcContext.isRequestInitialized(extContext))
    {
      AdfcContext adfcContext = AdfcContext.getCurrentInstance();
      boolean activityReached =
        handleAdfcNavigation(adfcContext, fromAction, outcome);
      if (activityReached ||
          !adfcContext.getControllerState().inAdfPageFlow(adfcContext))
      {
        return;
      }
      if (LOG.isFine())
      {
        LOG.fine("ADFc: no control flow case for outcome '" + outcome +
                 "', passing it to the JSF navigation handler");
      }
    }
    mWrapped.handleNavigation(facesContext, fromAction, outcome);
  }

  /**
   * Routes an outcome through the control flow rules of the current view
   * port.
   * @param adfcContext the ADFc request context
   * @param fromAction the action that produced the outcome, or null
   * @param outcome the outcome
   * @return true if an activity was reached
   */
  public static boolean handleAdfcNavigation(AdfcContext adfcContext,
                                             String fromAction,
                                             String outcome)
  {
    if (LOG.isFine())
    {
      LOG.fine(String.format("ADFc: handling navigation [fromAction, outcome] = [%s, %s]",
                             fromAction, outcome));
    }
    return ControlFlowEngine.getInstance().performControlFlow(adfcContext,
                                                              fromAction,
                                                              outcome);
  }

  /**
   * Returns the navigation case of the current view's control flow rules
   * that an outcome leads to a view with, else the decorated handler's.
   */
  @Override
  public NavigationCase getNavigationCase(FacesContext facesContext,
                                          String fromAction, String outcome)
  {
    NavigationCase result = null;
    if (AdfcContext.isRequestInitialized(facesContext.getExternalContext()))
    {
      result =
          ControlFlowEngine.getInstance().getNavigationCase(AdfcContext.getCurrentInstance(),
                                                            fromAction,
                                                            outcome);
    }
    if (result == null && mWrapped instanceof ConfigurableNavigationHandler)
    {
      result =
          ((ConfigurableNavigationHandler)mWrapped).getNavigationCase(facesContext,
                                                                      fromAction,
                                                                      outcome);
    }
    return result;
  }

  /**
   * Returns the navigation cases of the decorated handler together with
   * those of the current task flow's control flow rules, keyed by from view
   * id.
   */
  @Override
  public Map<String, Set<NavigationCase>> getNavigationCases()
  {
    Map<String, Set<NavigationCase>> result =
      new HashMap<String, Set<NavigationCase>>();
    if (mWrapped instanceof ConfigurableNavigationHandler)
    {
      addCases(result,
               ((ConfigurableNavigationHandler)mWrapped).getNavigationCases());
    }
    addCases(result, ControlFlowEngine.getInstance().getNavigationCases());
    return result;
  }

  private static void addCases(Map<String, Set<NavigationCase>> result,
                               Map<String, Set<NavigationCase>> cases)
  {
    if (cases == null)
    {
      return;
    }
    for (Map.Entry<String, Set<NavigationCase>> entry : cases.entrySet())
    {
      Set<NavigationCase> set = result.get(entry.getKey());
      if (set == null)
      {
        set = new HashSet<NavigationCase>();
        result.put(entry.getKey(), set);
      }
      set.addAll(entry.getValue());
    }
  }

  private final NavigationHandler mWrapped;

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(NavigationHandlerImpl.class);
}
