package oracle.adfinternal.controller.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.metadata.model.UrlParameter;

/**
 * The URL parameters of the controller: a task flow called by URL and its
 * return to the caller, and the values of bookmark and URL view parameters.
 * <p>
 * A task flow called by URL (<code>/adf.task-flow</code>) is named by the
 * parameters <code>adf.tfId</code> (its id in the document) and
 * <code>adf.tfDoc</code> (the document); <code>_return-url</code> is the URL
 * its return goes to. The return (<code>/adf.task-flow-return</code>) carries
 * the same two task flow parameters and <code>_task-flow-outcome</code>, the
 * outcome of the return activity. All other parameters are the input
 * parameters of the call, or the return values of the return.
 */
public final class UrlParams
{
  private UrlParams()
  {
  }

  /**
   * What the parameters of a task flow call or return URL say.
   */
  public static final class TaskFlowInfo
  {
    private TaskFlowInfo(TaskFlowId taskFlowId, String returnUrl, String outcome,
                         Map<String, Object> params)
    {
      mTaskFlowId = taskFlowId;
      mReturnUrl = returnUrl;
      mOutcome = outcome;
      mParams = params;
    }

    /**
     * @return the task flow, or null if the parameters name none
     */
    public TaskFlowId getTaskFlowId()
    {
      return mTaskFlowId;
    }

    /**
     * @return the URL the called task flow returns to, or null
     */
    public String getReturnUrl()
    {
      return mReturnUrl;
    }

    /**
     * @return the outcome of a task flow return, or null
     */
    public String getOutcome()
    {
      return mOutcome;
    }

    /**
     * @return the other parameters: the input parameters of a call or the
     *         return values of a return
     */
    public Map<String, Object> getParams()
    {
      return mParams;
    }

    private final TaskFlowId mTaskFlowId;
    private final String mReturnUrl;
    private final String mOutcome;
    private final Map<String, Object> mParams;
  }

  /**
   * Reads the task flow, return URL, outcome and remaining parameters from
   * the parameters of a task flow call or return request.
   * @param requestParams the request parameters
   * @return what the parameters say
   */
  public static TaskFlowInfo getTaskFlowInfo(Map<String, Object> requestParams)
  {
    Map<String, Object> params = new HashMap<String, Object>(requestParams);
    String localId = (String)params.remove(TASK_FLOW_ID_PARAM);
    String document = (String)params.remove(TASK_FLOW_DOCUMENT_PARAM);
    String returnUrl = (String)params.remove(RETURN_URL_PARAM);
    String outcome = (String)params.remove(OUTCOME_PARAM);

    TaskFlowId taskFlowId = null;
    if (localId != null && localId.length() > 0)
      taskFlowId = new TaskFlowId(document, localId);

    return new TaskFlowInfo(taskFlowId, returnUrl, outcome, params);
  }

  /**
   * Appends the parameters naming a task flow to a URL.
   * @param url the URL
   * @param taskFlowId the task flow
   * @return the URL with <code>adf.tfId</code> and <code>adf.tfDoc</code>
   * @throws UnsupportedEncodingException never: UTF-8 is always supported
   */
  public static String encodeAndAppendTaskFlowId(String url, TaskFlowId taskFlowId)
    throws UnsupportedEncodingException
  {
    String result = addUrlParam(url, TASK_FLOW_ID_PARAM, taskFlowId.getLocalTaskFlowId());
    return addUrlParam(result, TASK_FLOW_DOCUMENT_PARAM, taskFlowId.getDocumentName());
  }

  /**
   * Appends a parameter to the query of a URL (before its fragment), both
   * name and value encoded as UTF-8.
   * @param url the URL
   * @param name the parameter name
   * @param value the value, written with toString(); null gives an empty value
   * @return the URL with the parameter
   * @throws UnsupportedEncodingException never: UTF-8 is always supported
   */
  public static String addUrlParam(String url, String name, Object value)
    throws UnsupportedEncodingException
  {
    String fragment = "";
    String base = url;
    int hash = url.indexOf('#');
    if (hash >= 0)
    {
      fragment = url.substring(hash);
      base = url.substring(0, hash);
    }

    StringBuilder sb = new StringBuilder(base);
    if (base.indexOf('?') < 0)
      sb.append('?');
    else if (!base.endsWith("?") && !base.endsWith("&"))
      sb.append('&');
    sb.append(URLEncoder.encode(name, ENCODING)).append('=');
    if (value != null)
      sb.append(URLEncoder.encode(value.toString(), ENCODING));
    return sb.append(fragment).toString();
  }

  /**
   * Removes every occurrence of a parameter from the query of a URL.
   * @param url the URL, possibly null
   * @param name the parameter name
   * @return the URL without the parameter
   */
  public static String removeUrlParam(String url, String name)
  {
    if (url == null)
      return null;
    int query = url.indexOf('?');
    if (query < 0)
      return url;

    int hash = url.indexOf('#', query);
    String fragment = (hash < 0) ? "" : url.substring(hash);
    String queryString = url.substring(query + 1, (hash < 0) ? url.length() : hash);

    StringBuilder kept = new StringBuilder();
    for (String param : queryString.split("&"))
    {
      if (param.length() == 0)
        continue;
      int eq = param.indexOf('=');
      String paramName = (eq < 0) ? param : param.substring(0, eq);
      if (paramName.equals(name))
        continue;
      if (kept.length() > 0)
        kept.append('&');
      kept.append(param);
    }

    StringBuilder result = new StringBuilder(url.substring(0, query));
    if (kept.length() > 0)
      result.append('?').append(kept);
    return result.append(fragment).toString();
  }

  /**
   * Converts the text of a URL parameter to its value, with the parameter's
   * converter when it names one.
   * @param value the text from the URL
   * @param param the parameter's metadata
   * @return the value; the text itself when there is no converter
   */
  public static Object convertParameterToObject(String value, UrlParameter param)
  {
    Converter converter = getConverter(param.getConverter());
    if (converter == null)
      return value;
    FacesContext fc = FacesContext.getCurrentInstance();
    return converter.getAsObject(fc, fc.getViewRoot(), value);
  }

  /**
   * Converts the value of a URL parameter to its text in the URL, with the
   * parameter's converter when it names one.
   * @param value the value, possibly null
   * @param param the parameter's metadata
   * @return the text, or null for a null value
   */
  public static String convertParameterToString(Object value, UrlParameter param)
  {
    if (value == null)
      return null;
    Converter converter = getConverter(param.getConverter());
    if (converter == null)
      return value.toString();
    FacesContext fc = FacesContext.getCurrentInstance();
    return converter.getAsString(fc, fc.getViewRoot(), value);
  }

  /**
   * Finds the converter a parameter names: its <code>converter</code> is
   * either an EL expression that yields a JSF Converter (or a converter id),
   * or a converter id. Converters are called with the view root as component.
   * @param converterText the parameter's converter, possibly null
   * @return the converter, or null when there is none
   */
  @SuppressWarnings("rawtypes")
  public static Converter getConverter(String converterText)
  {
    if (converterText == null)
      return null;

    ELInterface el = ELInterface.getInstance();
    Object converter = converterText;
    if (el.isExpression(converterText))
      converter = el.getExpression(converterText, null, null);

    if (converter instanceof Converter)
      return (Converter)converter;
    if (converter instanceof String)
    {
      Application application = FacesContext.getCurrentInstance().getApplication();
      return application.createConverter((String)converter);
    }
    return null;
  }

  private static final String TASK_FLOW_ID_PARAM = "adf.tfId";
  private static final String TASK_FLOW_DOCUMENT_PARAM = "adf.tfDoc";
  /**
   * The parameter of a task flow call URL that carries the return URL.
   */
  public static final String RETURN_URL_PARAM = "_return-url";
  private static final String OUTCOME_PARAM = "_task-flow-outcome";
  private static final String ENCODING = "UTF-8";
}
