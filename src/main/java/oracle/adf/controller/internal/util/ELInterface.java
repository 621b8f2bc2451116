package oracle.adf.controller.internal.util;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.MethodExpression;
import javax.el.ValueExpression;
import javax.faces.context.FacesContext;

import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Evaluates EL expressions with the expression factory and the EL context of
 * the current JSF request.
 */
public final class ELInterface
{
  private ELInterface()
  {
  }

  /**
   * @return the EL interface
   */
  public static ELInterface getInstance()
  {
    return sInstance;
  }

  /**
   * Evaluates a value expression.
   *
   * @param expression the expression, e.g. <code>#{pageFlowScope.name}</code>
   * @param expectedType the type the value is coerced to, or null for no coercion
   * @param msg what the expression belongs to, for the trace, or null
   * @return the value
   */
  public Object getExpression(String expression, Class<?> expectedType, String msg)
  {
    if (LOG.isFinest())
      LOG.finest("ADFc: Evaluating expression " + expression + ((msg == null) ? "" : " of " + msg));

    FacesContext facesContext = FacesContext.getCurrentInstance();
    ELContext elContext = facesContext.getELContext();
    ValueExpression ve =
      getExpressionFactory(facesContext).createValueExpression(elContext, expression,
                                                               (expectedType == null) ? Object.class :
                                                               expectedType);
    return ve.getValue(elContext);
  }

  /**
   * Assigns a value through a value expression.
   *
   * @param expression the expression, e.g. <code>#{pageFlowScope.name}</code>
   * @param value the value
   */
  public void setExpression(String expression, Object value)
  {
    if (LOG.isFinest())
      LOG.finest("ADFc: Setting expression " + expression + " to " + value);

    FacesContext facesContext = FacesContext.getCurrentInstance();
    ELContext elContext = facesContext.getELContext();
    ValueExpression ve =
      getExpressionFactory(facesContext).createValueExpression(elContext, expression, Object.class);
    ve.setValue(elContext, value);
  }

  /**
   * @param text a text
   * @return true if the text holds an EL expression, false if it is literal text
   */
  public boolean isExpression(String text)
  {
    FacesContext facesContext = FacesContext.getCurrentInstance();
    ValueExpression ve =
      getExpressionFactory(facesContext).createValueExpression(facesContext.getELContext(), text,
                                                               Object.class);
    return !ve.isLiteralText();
  }

  /**
   * Invokes the method a method expression names, timing the call.
   *
   * @param expression the expression, e.g. <code>#{bean.finish}</code>
   * @param paramTypes the parameter types of the method, or null for none
   * @param params the arguments, or null for none
   * @param msg what the expression belongs to, for the trace, or null
   * @param timer the timer that measures the call
   * @return the method's result, null for a void method
   */
  public Object invokeMethod(String expression, Class<?>[] paramTypes, Object[] params, String msg,
                             Timer timer)
  {
    if (LOG.isFinest())
      LOG.finest("ADFc: Invoking method expression " + expression + ((msg == null) ? "" : " of " + msg));

    FacesContext facesContext = FacesContext.getCurrentInstance();
    ELContext elContext = facesContext.getELContext();
    MethodExpression me =
      getExpressionFactory(facesContext).createMethodExpression(elContext, expression, Object.class,
                                                                (paramTypes == null) ? NO_TYPES :
                                                                paramTypes);
    try
    {
      timer.start();
      Object result = me.invoke(elContext, (params == null) ? NO_PARAMS : params);
      timer.stop();
      return result;
    }
    finally
    {
      timer.cleanup();
    }
  }

  private static ExpressionFactory getExpressionFactory(FacesContext facesContext)
  {
    return facesContext.getApplication().getExpressionFactory();
  }

  private static final Class<?>[] NO_TYPES = new Class<?>[0];
  private static final Object[] NO_PARAMS = new Object[0];

  private static final ELInterface sInstance = new ELInterface();

  private static final ADFLogger LOG = LogUtils.createADFLogger(ELInterface.class);
}
