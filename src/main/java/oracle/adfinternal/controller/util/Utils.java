package oracle.adfinternal.controller.util;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.Optional;

import javax.faces.FacesException;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.activity.ActivityLogicException;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.diagnostic.DiagnosticValue;

/**
 * General helpers of the controller.
 */
public final class Utils
{
  private Utils()
  {
  }

  /**
   * Logs, at FINEST, that the calling method was invoked.
   * @param logger the logger of the calling class
   */
  public static void logMethodInvoke(ADFLogger logger)
  {
    if (logger == null || !logger.isFinest())
      return;

    Optional<StackWalker.StackFrame> caller =
      StackWalker.getInstance().walk(frames -> frames.filter(f -> !f.getClassName().equals(Utils.class.getName()))
                                                     .findFirst());
    if (caller.isPresent())
    {
      StackWalker.StackFrame frame = caller.get();
      logger.finest("ADFc: Invoked " + frame.getClassName() + "." + frame.getMethodName());
    }
  }

  /**
   * Creates a controller exception and logs it.
   * @param key the key of the message
   * @param cause the cause, possibly null
   * @param params the parameters of the message
   * @return the exception, for the caller to throw
   */
  public static ControllerException createAndLogControllerException(ExceptionKey key, Throwable cause,
                                                                    Object... params)
  {
    ControllerException ex = new ControllerException(key, cause, params);
    log(ex, cause);
    return ex;
  }

  /**
   * Creates an activity logic exception and logs it.
   * @param key the key of the message
   * @param cause the cause, possibly null
   * @param params the parameters of the message
   * @return the exception, for the caller to throw
   */
  public static ActivityLogicException createAndLogActivityLogicException(ExceptionKey key,
                                                                          Throwable cause,
                                                                          Object... params)
  {
    ActivityLogicException ex = new ActivityLogicException(key, cause, params);
    log(ex, cause);
    return ex;
  }

  /**
   * Creates a JSF exception with the message of a key and logs it.
   * @param key the key of the message
   * @param cause the cause, possibly null
   * @param params the parameters of the message
   * @return the exception, for the caller to throw
   */
  public static FacesException createAndLogFacesException(ExceptionKey key, Throwable cause,
                                                          Object... params)
  {
    FacesException ex = new FacesException(key.getMessage(params), cause);
    log(ex, cause);
    return ex;
  }

  /**
   * Records a diagnostic value in the current view port's diagnostic info,
   * under the text of its key, for a diagnostic dump. Does nothing outside a
   * controller request.
   * @param key what the value is
   * @param value the value
   */
  public static void addDiagInfoToCurrentViewPort(DiagnosticValue key, Object value)
  {
    AdfcContext adfcContext = getInitializedContext();
    if (adfcContext == null)
      return;
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    if (viewPort != null)
      viewPort.getDiagInfo().put(key.toString(), String.valueOf(value));
  }

  /**
   * Records a diagnostic value in the current root view port's diagnostic
   * info, under the text of its key, for a diagnostic dump. Does nothing
   * outside a controller request.
   * @param key what the value is
   * @param value the value
   */
  public static void addDiagInfoToCurrentRootViewPort(DiagnosticValue key, Object value)
  {
    AdfcContext adfcContext = getInitializedContext();
    if (adfcContext == null)
      return;
    ViewPortContextImpl rootViewPort = adfcContext.getCurrentRootViewPort();
    if (rootViewPort != null)
      rootViewPort.getDiagInfo().put(key.toString(), String.valueOf(value));
  }

  /**
   * Finds a class by name; the names of the primitive types give their
   * classes (<code>int</code> gives <code>int.class</code>).
   * @param className a class name; null means String, the default value
   *                  class of managed bean list and map entries
   * @param caller the object asking, whose class loader is used when the
   *               thread has no context class loader
   * @return the class
   * @throws ClassNotFoundException if there is no class of that name
   */
  public static Class<?> getClassConsideringPrimitives(String className, Object caller)
    throws ClassNotFoundException
  {
    if (className == null)
      return String.class;
    String name = className.trim();
    for (Class<?> primitive : PRIMITIVES)
    {
      if (primitive.getName().equals(name))
        return primitive;
    }
    return Class.forName(name, false, getCurrentLoader(caller));
  }

  /**
   * Converts a text to a value of a type: primitive types and their
   * wrappers, BigDecimal, BigInteger, enums and types with a JavaBeans
   * property editor. An empty text gives the default value of a primitive
   * type and null for the other types (except String).
   * @param value the text, possibly null
   * @param type the type; null, String and Object leave the text as it is
   * @return the converted value
   * @throws IllegalArgumentException if the text cannot be converted
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static Object getConvertedValueConsideringPrimitives(String value, Class<?> type)
  {
    if (value == null || type == null || type == String.class || type == Object.class)
      return value;

    Class<?> target = type.isPrimitive() ? wrapperOf(type) : type;
    String text = value.trim();
    if (text.length() == 0 && target != Character.class)
      return type.isPrimitive() ? defaultOf(type) : null;

    if (target == Boolean.class)
      return Boolean.valueOf(text);
    if (target == Character.class)
      return (value.length() > 0) ? Character.valueOf(value.charAt(0))
                                  : (type.isPrimitive() ? defaultOf(type) : null);
    if (target == Byte.class)
      return Byte.valueOf(text);
    if (target == Short.class)
      return Short.valueOf(text);
    if (target == Integer.class)
      return Integer.valueOf(text);
    if (target == Long.class)
      return Long.valueOf(text);
    if (target == Float.class)
      return Float.valueOf(text);
    if (target == Double.class)
      return Double.valueOf(text);
    if (target == BigDecimal.class)
      return new BigDecimal(text);
    if (target == BigInteger.class)
      return new BigInteger(text);
    if (target.isEnum())
      return Enum.valueOf((Class<Enum>)target, text);
    if (target.isInstance(value))
      return value;

    PropertyEditor editor = PropertyEditorManager.findEditor(target);
    if (editor != null)
    {
      editor.setAsText(value);
      return editor.getValue();
    }
    throw new IllegalArgumentException("Cannot convert '" + value + "' to " + type.getName());
  }

  /**
   * Returns the value of an EL expression, or the conversion of a literal
   * text.
   * @param expression an EL expression or a literal text, possibly null
   * @param type the type of the value; null for no conversion
   * @param msg what the expression belongs to, for the trace, or null
   * @return the value, null for a null expression
   */
  public static Object getEvaluatedOrConvertedValue(String expression, Class<?> type, String msg)
  {
    if (expression == null)
      return null;
    ELInterface el = ELInterface.getInstance();
    if (el.isExpression(expression))
      return el.getExpression(expression, type, msg);
    return getConvertedValueConsideringPrimitives(expression, type);
  }

  /**
   * Returns the value of an EL expression, or a literal text as it is.
   * @param expression an EL expression or a literal text, possibly null
   * @return the value, null for a null expression
   */
  public static Object getEvaluatedOrStringValue(String expression)
  {
    if (expression == null)
      return null;
    ELInterface el = ELInterface.getInstance();
    if (el.isExpression(expression))
      return el.getExpression(expression, null, null);
    return expression;
  }

  /**
   * @param caller the object asking for a class loader
   * @return the context class loader of the current thread, or the loader
   *         of the caller's class when the thread has none
   */
  public static ClassLoader getCurrentLoader(Object caller)
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null)
      loader = caller.getClass().getClassLoader();
    return loader;
  }

  /**
   * Logs a warning for each input parameter value that is not
   * serializable: such a value is lost when the session is serialized.
   * @param params the input parameters by name, possibly null
   */
  public static void checkInputParametersAreSerializable(Map<String, Object> params)
  {
    if (params == null)
      return;
    for (Map.Entry<String, Object> param : params.entrySet())
    {
      Object value = param.getValue();
      if (value != null && !(value instanceof Serializable))
        LOG.warning("NON_SERIALIZABLE_INPUT_PARAMETER",
                    new Object[] { param.getKey(), value.getClass().getName() });
    }
  }

  private static AdfcContext getInitializedContext()
  {
    JsfInterface jsf = JsfInterface.getInstance();
    if (!jsf.isFacesContextPresent() || !AdfcContext.isRequestInitialized(jsf.getExternalContext()))
      return null;
    return AdfcContext.getCurrentInstance();
  }

  private static void log(Exception ex, Throwable cause)
  {
    if (cause != null)
      LOG.severe(ex.getMessage(), cause);
    else
      LOG.severe(ex.getMessage());
  }

  private static Class<?> wrapperOf(Class<?> primitive)
  {
    if (primitive == boolean.class)
      return Boolean.class;
    if (primitive == char.class)
      return Character.class;
    if (primitive == byte.class)
      return Byte.class;
    if (primitive == short.class)
      return Short.class;
    if (primitive == int.class)
      return Integer.class;
    if (primitive == long.class)
      return Long.class;
    if (primitive == float.class)
      return Float.class;
    return Double.class;
  }

  private static Object defaultOf(Class<?> primitive)
  {
    if (primitive == boolean.class)
      return Boolean.FALSE;
    if (primitive == char.class)
      return Character.valueOf('\0');
    if (primitive == byte.class)
      return Byte.valueOf((byte)0);
    if (primitive == short.class)
      return Short.valueOf((short)0);
    if (primitive == int.class)
      return Integer.valueOf(0);
    if (primitive == long.class)
      return Long.valueOf(0L);
    if (primitive == float.class)
      return Float.valueOf(0f);
    return Double.valueOf(0d);
  }

  private static final Class<?>[] PRIMITIVES =
  {
    boolean.class, char.class, byte.class, short.class, int.class, long.class, float.class, double.class
  };

  private static final ADFLogger LOG = LogUtils.createADFLogger(Utils.class);
}
