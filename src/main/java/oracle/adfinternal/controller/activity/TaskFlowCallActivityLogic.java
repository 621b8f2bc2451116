package oracle.adfinternal.controller.activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.activity.ActivityLogicException;
import oracle.adf.controller.internal.security.AuthorizationEnforcer;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TaskFlowInputParameter;
import oracle.adf.controller.metadata.model.TransactionType;
import oracle.adf.controller.metadata.model.ValueMapping;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.metrics.ControllerMetricDef;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.DialogRequest;
import oracle.adfinternal.controller.state.PageFlowStack;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.UrlParams;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.model.AdfmInterface;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 * The logic of task flow call activities, and the entry through which the
 * controller starts a bounded task flow (by a call activity, by URL, as a
 * dialog or in a region).
 * <p>
 * A call evaluates its input parameters in the caller's context, runs the
 * before listener and then either
 * <ul>
 * <li>invokes the task flow in the current view port: pushes it on the
 * page flow stack, stores the input parameters in its page flow scope,
 * sets up its data control frame and transaction, runs its initializer and
 * routes to its default activity;</li>
 * <li>for a remote task flow, redirects to the remote application's task
 * flow URL with a return URL to this application;</li>
 * <li>for run-as-dialog, records a DialogRequest on the view port and asks
 * the view layer to launch the dialog, which invokes the task flow in the
 * dialog's own view port.</li>
 * </ul>
 */
public class TaskFlowCallActivityLogic extends ActivityLogicImpl
{
  @Override
  public void execute(AdfcContext adfcContext, RoutingState routingState,
                      Object metadata)
  {
    TaskFlowCall taskFlowCall = (TaskFlowCall)metadata;
    checkReadPermission(routingState);

    ActivityId callId = routingState.getCurrentActivity();
    TaskFlowId taskFlowId = getTaskFlowDefinitionId(taskFlowCall);
    if (taskFlowId == null)
    {
      throw Utils.createAndLogActivityLogicException(ExceptionKey.TASK_FLOW_NOT_FOUND,
                                                     null,
                                                     taskFlowCall.getDynamicTaskFlowReference());
    }

    if (LOG.isFine())
    {
      LOG.fine(String.format("ADFc: executing task flow call %s to task flow %s",
                             callId, taskFlowId));
    }

    // Input parameters are evaluated in the caller's context
    Map<String, Object> inputValues = getInputValues(taskFlowCall);

    // The input values are evaluated before the before listener runs, so the listener cannot
    // change what gets passed.
    invokeBeforeListener(taskFlowCall, taskFlowId);

    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    // The caller's frame is read from the top entry before any push, because invokeTaskFlow pushes
    // a new entry.
    DCFrame parentFrame = viewPort.getPageFlowStack().peek().getDCFrame();

    if (taskFlowCall.getRemoteAppUrl() != null)
    {
      callRemoteTaskFlow(adfcContext, routingState, viewPort, taskFlowCall,
                         callId, taskFlowId, inputValues);
    }
    else if (taskFlowCall.runAsDialog())
    {
      // The dialog's own request invokes the task flow from the dialog
      // request (ControlFlowEngine.invokeDialogTaskFlow).
      DialogRequest dialogRequest =
        new DialogRequest(callId, taskFlowId, inputValues, parentFrame);
      viewPort.setDialogRequest(dialogRequest);
      // the dialog's page flow scope, which the view layer fills and pops
      viewPort.getPageFlowStack().peek().getPageFlowScopeStack()
                                        .push(adfcContext, true);
      // Routing stops here, and the dialog's own request invokes the task flow later.
      AdfvInterface.getInstance().queueLaunchEvent(DIALOG_REQUEST_VIEW_ID);
      routingState.setCurrentFromAction(null);
      routingState.setCurrentOutcome(null);
      routingState.setRoutingComplete(true);
    }
    else
    {
      invokeTaskFlow(adfcContext, routingState, null, taskFlowId, inputValues,
                     parentFrame, false);
    }
  }

  /**
   * Invokes a task flow in the current view port and routes to its default
   * activity.
   * @param adfcContext the ADFc request context
   * @param routingState the routing state; its current activity is the
   *                     calling task flow call activity, or null
   * @param returnUrl the URL to return to when the task flow was called
   *                  from a remote application, or null
   * @param taskFlowId the task flow to invoke
   * @param inputParameters the values of the input parameters by name,
   *                        possibly null
   * @param parentFrame the data control frame of the caller
   * @param doUrlParamConversion true if the parameters are URL strings to
   *                             convert to the parameters' classes
   */
  public void invokeTaskFlow(AdfcContext adfcContext,
                             RoutingState routingState,
                             String returnUrl,
                             TaskFlowId taskFlowId,
                             Map<String, Object> inputParameters,
                             DCFrame parentFrame,
                             boolean doUrlParamConversion)
  {
    AuthorizationEnforcer.checkRead(taskFlowId);

    TaskFlowDefinition taskFlowDefinition =
      MetadataService.getInstance().getTaskFlowDefinition(taskFlowId);
    if (taskFlowDefinition == null)
    {
      throw Utils.createAndLogActivityLogicException(ExceptionKey.TASK_FLOW_NOT_FOUND,
                                                     null, taskFlowId);
    }

    ActivityId callId = routingState.getCurrentActivity();
    TaskFlowCall taskFlowCall = getTaskFlowCall(callId);

    if (LOG.isFine())
    {
      LOG.fine(String.format("ADFc: invoking task flow %s, call activity %s, return URL %s",
                             taskFlowId, callId, returnUrl));
    }

    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    // Whether the caller's frame has a transaction open, seen before the
    // new entry is pushed
    boolean transactionOpen = isTransactionOpen(viewPort, parentFrame);

    // The new entry is pushed before the parameters are stored. This makes the pageFlowScope
    // expressions in setInputParameters resolve in the called task flow's scope, while the values
    // themselves were already evaluated in the caller's context.
    viewPort.pushTaskFlow(adfcContext, taskFlowId, taskFlowDefinition, callId,
                          taskFlowCall, returnUrl);
    PageFlowStackEntry entry = viewPort.getPageFlowStack().peek();

    // One more active instance; the finalizer counts it down
    LogUtils.getStateTracker(ControllerMetricDef.TASKFLOW_ACTIVE,
                             new String[] { taskFlowId.toString() }).increment(1);

    setInputParameters(taskFlowDefinition, inputParameters,
                       doUrlParamConversion);

    // The frame and transaction are set up before the initializer runs, so the initializer already
    // works in the called task flow's frame.
    beginTransaction(adfcContext, taskFlowDefinition, entry, parentFrame,
                     transactionOpen);

    invokeInitializer(taskFlowDefinition);

    ActivityId defaultActivity = taskFlowDefinition.getDefaultActivityId();
    if (defaultActivity == null)
    {
      throw Utils.createAndLogActivityLogicException(ExceptionKey.CANNOT_FIND_DEFAULT_ACTIVITY,
                                                     null, taskFlowId);
    }
    routingState.setCurrentFromAction(null);
    routingState.setCurrentOutcome(null);
    routingState.setNextActivity(defaultActivity);
  }

  /**
   * Returns the id of the task flow a task flow call activity calls: its
   * static reference, or the value of its dynamic task flow reference (a
   * TaskFlowId or its <code>document#id</code> string form).
   * @param taskFlowCall the task flow call activity
   * @return the task flow id, or null when the dynamic reference gives none
   */
  public static TaskFlowId getTaskFlowDefinitionId(TaskFlowCall taskFlowCall)
  {
    TaskFlowId taskFlowId = taskFlowCall.getTaskFlowDefinitionId();
    if (taskFlowId == null)
    {
      String reference = taskFlowCall.getDynamicTaskFlowReference();
      if (reference != null)
      {
        Object value = Utils.getEvaluatedOrStringValue(reference);
        if (value instanceof TaskFlowId)
        {
          taskFlowId = (TaskFlowId)value;
        }
        else if (value instanceof String)
        {
          String text = (String)value;
          int hash = text.indexOf('#');
          // The '#' must have text on both sides. "doc.xml#flow" gives document "doc.xml" and id
          // "flow", while "#flow" and "doc.xml#" give no id.
          if (hash > 0 && hash < text.length() - 1)
          {
            taskFlowId = new TaskFlowId(text.substring(0, hash),
                                        text.substring(hash + 1));
          }
        }
      }
    }
    return taskFlowId;
  }

  // Evaluates the input parameters of a call: the entries of the input
  // parameter map first, then the input parameters, which take precedence.
  @SuppressWarnings("unchecked")
  private Map<String, Object> getInputValues(TaskFlowCall taskFlowCall)
  {
    Map<String, Object> values = new HashMap<String, Object>();
    String msg = null;
    if (LOG.isFinest())
    {
      msg = "input parameter of task flow call activity with ID = " +
            taskFlowCall.getIdAttribute() + " defined in " +
            taskFlowCall.getParsingContext();
    }

    String mapExpression = taskFlowCall.getInputParameterMap();
    if (mapExpression != null)
    {
      Object map = Utils.getEvaluatedOrConvertedValue(mapExpression, Map.class, msg);
      if (map != null)
      {
        // Map entries go in first, so an input parameter with the same name, put afterwards,
        // overrides them.
        values.putAll((Map<String, Object>)map);
      }
    }

    for (ValueMapping mapping : taskFlowCall.getInputParameters().values())
    {
      Object value = Utils.getEvaluatedOrStringValue(mapping.getValueExpression());
      if (mapping.passByValue())
      {
        value = copyValue(value);
      }
      values.put(mapping.getValueName(), value);
    }
    return values;
  }

  // A pass-by-value parameter gets a copy of a serializable value, so the
  // called task flow cannot change the caller's object.
  private Object copyValue(Object value)
  {
    // Values that are not serializable cannot be copied and are passed by reference.
    if (!(value instanceof Serializable))
    {
      return value;
    }
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(value);
      out.close();
      ObjectInputStream in =
        new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
        {
          @Override
          protected Class<?> resolveClass(java.io.ObjectStreamClass desc)
            throws IOException, ClassNotFoundException
          {
            // Classes are resolved with the current loader, so application classes in the value
            // can be found. They are not initialized while being resolved.
            return Class.forName(desc.getName(), false,
                                 Utils.getCurrentLoader(TaskFlowCallActivityLogic.this));
          }
        };
      return in.readObject();
    }
    catch (IOException e)
    {
      // If the copy fails, the original object is passed by reference rather than failing the
      // call.
      LOG.warning("ADFc: cannot copy a pass-by-value parameter, passing it by reference", e);
      return value;
    }
    catch (ClassNotFoundException e)
    {
      LOG.warning("ADFc: cannot copy a pass-by-value parameter, passing it by reference", e);
      return value;
    }
  }

  private void invokeBeforeListener(TaskFlowCall taskFlowCall,
                                    TaskFlowId taskFlowId)
  {
    String listener = taskFlowCall.getBeforeListener();
    if (listener == null)
    {
      return;
    }
    String description = "before listener in task flow call activity with ID = " +
                         taskFlowCall.getIdAttribute();
    String resourceName = String.valueOf(taskFlowCall.getParsingContext());
    Timer timer = LogUtils.getTimer(ControllerTimerDef.TASKFLOW_BEFORE_LISTENER,
                                    taskFlowId.toString());
    try
    {
      String msg = LOG.isFinest() ? description + " defined in " + resourceName : null;
      ELInterface.getInstance().invokeMethod(listener, null, null, msg, timer);
    }
    catch (Exception e)
    {
      LOG.warning("INVOKE_METHOD_FAILED", e);
      throw new ActivityLogicException(ExceptionKey.INVOKE_METHOD_FAILED, e,
                                       new Object[] { listener, description,
                                                      resourceName });
    }
  }

  // Redirects to the remote application's task flow URL.  The pushed entry
  // marks the outstanding remote call that the return is matched with.
  private void callRemoteTaskFlow(AdfcContext adfcContext,
                                  RoutingState routingState,
                                  ViewPortContextImpl viewPort,
                                  TaskFlowCall taskFlowCall,
                                  ActivityId callId,
                                  TaskFlowId taskFlowId,
                                  Map<String, Object> inputValues)
  {
    String msg = null;
    if (LOG.isFinest())
    {
      msg = "remote application URL of task flow call activity with ID = " +
            taskFlowCall.getIdAttribute() + " defined in " +
            taskFlowCall.getParsingContext();
    }
    String url = (String)Utils.getEvaluatedOrConvertedValue(taskFlowCall.getRemoteAppUrl(),
                                                            String.class, msg);
    if (url == null)
    {
      throw Utils.createAndLogActivityLogicException(ExceptionKey.URL_NULL, null);
    }
    String returnUrl =
      JsfInterface.getInstance().getAbsoluteActionURL(REMOTE_RETURN_VIEW_ID);
    try
    {
      // The URL is fully built before the marker entry is pushed, so an encoding failure leaves
      // the page flow stack unchanged.
      url = UrlParams.encodeAndAppendTaskFlowId(url, taskFlowId);
      url = UrlParams.addUrlParam(url, UrlParams.RETURN_URL_PARAM, returnUrl);
      for (Map.Entry<String, Object> param : inputValues.entrySet())
      {
        // Input values are sent as URL parameters of the remote call.
        url = UrlParams.addUrlParam(url, param.getKey(), param.getValue());
      }
    }
    catch (UnsupportedEncodingException e)
    {
      throw Utils.createAndLogActivityLogicException(ExceptionKey.URL_REMOTE_ENCODE_FAILED, e);
    }

    // The marker entry has no definition and no return URL; it only records the outstanding remote
    // call.
    viewPort.pushTaskFlow(adfcContext, taskFlowId, null, callId, taskFlowCall,
                          null);

    if (LOG.isFine())
    {
      LOG.fine("ADFc: calling remote task flow, redirecting to " + url);
    }
    viewPort.getRootViewPortImpl().redirectToUrl(url);
    routingState.setCurrentFromAction(null);
    routingState.setCurrentOutcome(null);
    // A redirect ends the request, so routing must not go on to another activity.
    routingState.setRoutingComplete(true);
  }

  // Stores the input parameters through their value expressions, which
  // now resolve in the called task flow's page flow scope.
  private void setInputParameters(TaskFlowDefinition taskFlowDefinition,
                                  Map<String, Object> inputParameters,
                                  boolean doUrlParamConversion)
  {
    ELInterface el = ELInterface.getInstance();
    TaskFlowId taskFlowId = taskFlowDefinition.getTaskFlowId();
    for (TaskFlowInputParameter param :
         taskFlowDefinition.getInputParameters().values())
    {
      String name = param.getName();
      Object value = (inputParameters == null) ? null : inputParameters.get(name);
      // A null value counts as a missing parameter. A required one fails the call, and an optional
      // one leaves its scope value unset.
      if (value == null)
      {
        if (param.isRequired())
        {
          throw Utils.createAndLogActivityLogicException(ExceptionKey.INPUT_PARAMETER_REQUIRED,
                                                         null, name, taskFlowId);
        }
        continue;
      }

      value = convertValue(param, value, doUrlParamConversion, taskFlowId);

      String expression = param.getValueExpression();
      if (expression == null)
      {
        // The default target is the page flow scope entry named after the parameter. For example,
        // "orderId" becomes "#{pageFlowScope.orderId}".
        expression = "#{pageFlowScope." + name + "}";
      }
      if (LOG.isFine())
      {
        LOG.fine(String.format("ADFc: input parameter %s of task flow %s = %s",
                               name, taskFlowId, value));
      }
      el.setExpression(expression, value);
    }
  }

  // Converts a parameter value: a URL string through the parameter's
  // converter, then to the parameter's class.
  private Object convertValue(TaskFlowInputParameter param, Object value,
                              boolean doUrlParamConversion,
                              TaskFlowId taskFlowId)
  {
    String name = param.getName();
    String className = param.getType();

    // Converters apply only to strings taken from a URL. Values passed by a call activity go
    // straight to the class conversion.
    if (doUrlParamConversion && value instanceof String &&
        param.getConverter() != null)
    {
      value = convertWithConverter(param, (String)value, taskFlowId);
    }
    if (className == null || value == null)
    {
      return value;
    }

    Class<?> clazz;
    try
    {
      clazz = Utils.getClassConsideringPrimitives(className, this);
    }
    catch (ClassNotFoundException e)
    {
      throw Utils.createAndLogActivityLogicException(ExceptionKey.INPUT_PARAMETER_CONVERSION_FAILED,
                                                     e, name, taskFlowId, className);
    }

    // Primitive parameter types are compared through their wrapper class. For example, type "int"
    // gives Integer, so an Integer value passes through unchanged.
    Class<?> boxed = MethodType.methodType(clazz).wrap().returnType();
    if (boxed.isInstance(value))
    {
      return value;
    }
    if (value instanceof String)
    {
      try
      {
        return Utils.getConvertedValueConsideringPrimitives((String)value, clazz);
      }
      catch (RuntimeException e)
      {
        throw Utils.createAndLogActivityLogicException(ExceptionKey.INPUT_PARAMETER_CONVERSION_FAILED,
                                                       e, name, taskFlowId, className);
      }
    }
    // A value that is neither of the parameter's class nor a String has no conversion path.
    throw Utils.createAndLogActivityLogicException(ExceptionKey.INPUT_PARAMETER_CONVERSION_FAILED,
                                                   null, name, taskFlowId, className);
  }

  // Converts a URL string with the parameter's converter (see UrlParams).
  private Object convertWithConverter(TaskFlowInputParameter param,
                                      String value, TaskFlowId taskFlowId)
  {
    Converter converter = UrlParams.getConverter(param.getConverter());
    if (converter == null)
    {
      // With no converter found, the string is kept as it is and convertValue then converts it by
      // the parameter's class.
      return value;
    }
    FacesContext facesContext = FacesContext.getCurrentInstance();
    try
    {
      return converter.getAsObject(facesContext, facesContext.getViewRoot(), value);
    }
    catch (ConverterException e)
    {
      throw Utils.createAndLogActivityLogicException(ExceptionKey.INPUT_PARAMETER_CONVERSION_FAILED,
                                                     e, param.getName(), taskFlowId,
                                                     param.getType());
    }
  }

  /*
   * Sets up the data control frame and transaction of a new stack entry, as
   * the task flow return resolves them:
   * - an isolated data control scope (or no frame of the caller) gets a
   *   frame of its own, which the return releases;
   * - new-transaction starts a transaction;
   * - requires-transaction joins an open transaction, else starts one;
   * - requires-existing-transaction needs an open transaction;
   * - a task flow that joins an open transaction (also supports-transaction)
   *   takes a save point, unless no-save-point is set, so an abandon or a
   *   restoring outcome can undo its changes.
   */
  private void beginTransaction(AdfcContext adfcContext,
                                TaskFlowDefinition taskFlowDefinition,
                                PageFlowStackEntry entry,
                                DCFrame parentFrame,
                                boolean parentTransactionOpen)
  {
    DCFrame frame = parentFrame;
    boolean frameCreated = false;
    // A caller without a frame forces a frame of its own even when the data control scope is
    // shared.
    if (parentFrame == null ||
        taskFlowDefinition.getDataControlScope() ==
        TaskFlowDefinition.DataControlScope.ISOLATED)
    {
      frame = AdfmInterface.getInstance().createDCFrame(adfcContext,
                                                        entry.getInstanceToken(),
                                                        parentFrame,
                                                        taskFlowDefinition.getDataControlScope());
      frameCreated = true;
    }
    entry.setDCFrame(frame);
    entry.setDCFrameCreated(frameCreated);

    // A frame created here is new, so no transaction can be open on it, whatever the caller's
    // frame had.
    boolean transactionOpen = !frameCreated && parentTransactionOpen;
    TransactionType type = taskFlowDefinition.getTransactionType();
    boolean startTransaction = false;
    boolean joinTransaction = false;
    if (type == TransactionType.NEW_TRANSACTION)
    {
      startTransaction = true;
    }
    else if (type == TransactionType.REQUIRES_TRANSACTION)
    {
      startTransaction = !transactionOpen;
      joinTransaction = transactionOpen;
    }
    else if (type == TransactionType.REQUIRES_EXISTING_TRANSACTION)
    {
      if (!transactionOpen)
      {
        throw Utils.createAndLogActivityLogicException(ExceptionKey.TRANSACTION_REQUIRED,
                                                       null,
                                                       taskFlowDefinition.getTaskFlowId());
      }
      joinTransaction = true;
    }
    else if (type == TransactionType.SUPPORTS_TRANSACTION)
    {
      joinTransaction = transactionOpen;
    }

    entry.setTransactionStarted(startTransaction);
    // A save point is taken only when the task flow joins an open transaction, never when it
    // starts one. With no-save-point set, its changes cannot be undone apart from the caller's.
    if (joinTransaction && !taskFlowDefinition.isNoSavePoint())
    {
      entry.setSavepoint(frame.createSavepoint());
    }

    if (LOG.isFine())
    {
      LOG.fine(String.format("ADFc: task flow %s: transaction type %s, own frame %s, " +
                             "transaction started %s, save point %s",
                             taskFlowDefinition.getTaskFlowId(), type, frameCreated,
                             startTransaction, entry.getSavepoint() != null));
    }
  }

  // Whether a task flow of the view port (or of a view port around it)
  // started a transaction on the frame.
  private boolean isTransactionOpen(ViewPortContextImpl viewPort, DCFrame frame)
  {
    // Without a frame of the caller there is nothing to join, and the call starts fresh.
    if (frame == null)
    {
      return false;
    }
    ViewPortContextImpl current = viewPort;
    while (current != null)
    {
      PageFlowStack stack = current.getPageFlowStack();
      for (int i = stack.size() - 1; i >= 0; i--)
      {
        PageFlowStackEntry entry = stack.getEntry(i);
        DCFrame entryFrame = entry.getDCFrame();
        if (entry.isTransactionStarted() && entryFrame != null &&
            entryFrame.getName().equals(frame.getName()))
        {
          return true;
        }
      }
      current = (ViewPortContextImpl)current.getParentViewPort();
    }
    return false;
  }

  private void invokeInitializer(TaskFlowDefinition taskFlowDefinition)
  {
    String initializer = taskFlowDefinition.getInitializer();
    if (initializer == null)
    {
      return;
    }
    String description = "task flow initializer in task flow with ID = " +
                         taskFlowDefinition.getIdAttribute();
    String resourceName = (taskFlowDefinition.getParsingContext() == null) ? null :
                          taskFlowDefinition.getParsingContext().getDocumentName();
    Timer timer = LogUtils.getTimer(ControllerTimerDef.TASKFLOW_INITIALIZER,
                                    taskFlowDefinition.getTaskFlowId().toString());
    try
    {
      String msg = LOG.isFinest() ? description + " defined in " + resourceName : null;
      ELInterface.getInstance().invokeMethod(initializer, null, null, msg, timer);
    }
    catch (Exception e)
    {
      LOG.warning("INVOKE_METHOD_FAILED", e);
      throw new ActivityLogicException(ExceptionKey.INVOKE_METHOD_FAILED, e,
                                       new Object[] { initializer, description,
                                                      resourceName });
    }
  }

  private TaskFlowCall getTaskFlowCall(ActivityId id)
  {
    TaskFlowCall taskFlowCall = null;
    // The id is null when the task flow is started by URL, as a dialog or in a region, with no
    // call activity. The result is also null when the current activity is not a task flow call.
    if (id != null)
    {
      Activity activity = MetadataService.getInstance().getActivity(id);
      if (activity != null && "task-flow-call".equals(activity.getType()))
      {
        taskFlowCall = (TaskFlowCall)activity.getMetadataObject();
      }
    }
    return taskFlowCall;
  }

  // The view the dialog window requests; its handler invokes the task flow
  // of the view port's dialog request.
  private static final String DIALOG_REQUEST_VIEW_ID = "/adf.dialog-request";

  // The view of this application that a remote task flow returns to
  private static final String REMOTE_RETURN_VIEW_ID = "/adf.task-flow-return";

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(TaskFlowCallActivityLogic.class);
}
