/*
 * Turns a task-flow-call XML element into an immutable activity metadata object. The static parse
 * walks the element's children once and gathers each value into a local. It then checks the static
 * and dynamic task flow references and passes everything to a Builder, whose init copies the
 * values into a new instance and wraps both mapping maps in unmodifiable views. Invalid input
 * makes parse log a warning and return null rather than throw. The equivalent method compares two
 * parsed instances field by field, including each input and return mapping.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.ValueMapping;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the {@link TaskFlowCall} activity metadata over its XML
 * form:
 * <pre>
 * &lt;task-flow-call id="..."&gt;
 *   &lt;task-flow-reference&gt;&lt;document&gt;/WEB-INF/f.xml&lt;/document&gt;&lt;id&gt;f&lt;/id&gt;&lt;/task-flow-reference&gt;
 *     (or &lt;dynamic-task-flow-reference&gt;#{...}&lt;/dynamic-task-flow-reference&gt;)
 *   &lt;input-parameter&gt;&lt;name/&gt;&lt;value/&gt;&lt;pass-by-value/&gt;?&lt;/input-parameter&gt;*
 *   &lt;input-parameter-map&gt;#{...}&lt;/input-parameter-map&gt;?
 *   &lt;return-value&gt;&lt;name/&gt;&lt;value/&gt;&lt;/return-value&gt;*
 *   &lt;run-as-dialog&gt;&lt;dialog-return-value/&gt;?&lt;display-type&gt;&lt;inline-popup/&gt;|&lt;external-window/&gt;&lt;/display-type&gt;?&lt;/run-as-dialog&gt;?
 *   &lt;remote-app-url/&gt;? &lt;before-listener/&gt;? &lt;after-listener/&gt;?
 * &lt;/task-flow-call&gt;
 * </pre>
 *
 * @see TaskFlowCall
 */
public class TaskFlowCallXmlImpl
  extends ActivityXmlImpl
  implements TaskFlowCall, ActivityParsingLogic
{
  /**
   * Fields keep their defaults (empty maps, nulls, false) until Builder.init assigns them.
   */
  TaskFlowCallXmlImpl()
  {
    super();
  }

  @Override
  public TaskFlowId getTaskFlowDefinitionId()
  {
    return mTaskFlowId;
  }

  @Override
  public String getDynamicTaskFlowReference()
  {
    return mDynamicTaskFlowReference;
  }

  /**
   * Once built, this is an unmodifiable view over a LinkedHashMap, so mappings come back in
   * document order.
   */
  @Override
  public Map<String, ValueMapping> getInputParameters()
  {
    return mInputParameters;
  }

  @Override
  public String getInputParameterMap()
  {
    return mInputParameterMap;
  }

  @Override
  public Map<String, ValueMapping> getReturnValues()
  {
    return mReturnValues;
  }

  @Override
  public boolean runAsDialog()
  {
    return mRunAsDialog;
  }

  @Override
  public String getDialogReturnValue()
  {
    return mDialogReturnValue;
  }

  @Override
  public String getDisplayType()
  {
    return mDisplayType;
  }

  @Override
  public String getRemoteAppUrl()
  {
    return mRemoteAppUrl;
  }

  @Override
  public String getBeforeListener()
  {
    return mBeforeListener;
  }

  @Override
  public String getAfterListener()
  {
    return mAfterListener;
  }

  /**
   * Delegates to the static parse; nothing of this instance is read.
   */
  @Override
  public TaskFlowCall parseMetadata(ParsingContext pc, Element element)
  {
    return parse(pc, element);
  }

  /**
   * Parses a <code>task-flow-call</code> element.
   * @param pc the parsing context
   * @param element the <code>task-flow-call</code> element
   * @return the task flow call, or null (with a warning logged) when the
   *         element is not valid
   */
  public static TaskFlowCall parse(ParsingContext pc, Element element)
  {
    // UI info (description, display name, icons) is read from the element itself before its
    // children are walked.
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, element);

    TaskFlowId taskFlowId = null;
    String dynamicReference = null;
    boolean hasStaticReference = false;
    // LinkedHashMap keeps the mappings in the order the document lists them.
    Map<String, ValueMapping> inputs = new LinkedHashMap<String, ValueMapping>();
    Map<String, ValueMapping> returns = new LinkedHashMap<String, ValueMapping>();
    String inputParameterMap = null;
    boolean runAsDialog = false;
    String dialogReturnValue = null;
    String displayType = null;
    String remoteAppUrl = null;
    String beforeListener = null;
    String afterListener = null;

    NodeList kids = element.getChildNodes();
    int count = kids.getLength();

    for (int i = 0; i < count; i++)
    {
      Node node = kids.item(i);
      // Text and comment nodes are skipped. Elements with a name matched by no branch below are
      // ignored without a warning.
      if (node.getNodeType() != Node.ELEMENT_NODE)
        continue;

      String name = node.getNodeName();

      // A second task-flow-reference overwrites the first; the same holds for every other
      // single-valued child.
      if (name.equals(XmlTokens.TASK_FLOW_REFERENCE))
      {
        hasStaticReference = true;
        taskFlowId = parseTaskFlowReference(pc, node);
        // A bad reference rejects the whole call; parseTaskFlowReference has already logged why.
        if (taskFlowId == null)
          return null;
      }
      else if (name.equals(XmlTokens.DYNAMIC_TASK_FLOW_REFERENCE))
      {
        // Unlike input-parameter-map and the listeners, a dynamic reference with no text is an
        // error, not just absent.
        dynamicReference = XmlUtil.getNullifiedAndTrimmedNodeText(node);
        if (dynamicReference == null)
        {
          LOG.warning("PARSE_NULL_VALUE",
                      XmlUtil.addLocation(LOG, pc, TASK_FLOW_CALL,
                                          XmlTokens.DYNAMIC_TASK_FLOW_REFERENCE));
          return null;
        }
      }
      else if (name.equals(XmlTokens.INPUT_PARAMETER))
      {
        // One invalid mapping rejects the whole call, so a partly parsed activity is never built.
        if (!addMapping(pc, node, inputs))
          return null;
      }
      else if (name.equals(XmlTokens.RETURN_VALUE))
      {
        if (!addMapping(pc, node, returns))
          return null;
      }
      else if (name.equals(XmlTokens.INPUT_PARAMETER_MAP))
      {
        inputParameterMap = XmlUtil.getNullifiedAndTrimmedNodeText(node);
      }
      else if (name.equals(XmlTokens.RUN_AS_DIALOG))
      {
        // The mere presence of run-as-dialog turns dialog mode on, even when it has no children.
        runAsDialog = true;
        dialogReturnValue = XmlUtil.getNullifiedAndTrimmedNodeText(
                              XmlUtil.getChildByName(node, XmlTokens.DIALOG_RETURN_VALUE));
        Node displayTypeNode = XmlUtil.getChildByName(node, XmlTokens.DISPLAY_TYPE);
        if (displayTypeNode != null)
        {
          // Stays null when display-type has no inline-popup or external-window child.
          displayType = parseDisplayType(pc, displayTypeNode);
        }
      }
      else if (name.equals(XmlTokens.REMOTE_APP_URL))
      {
        remoteAppUrl = XmlUtil.getNullifiedAndTrimmedNodeText(node);
      }
      else if (name.equals(XmlTokens.BEFORE_LISTENER))
      {
        beforeListener = XmlUtil.getNullifiedAndTrimmedNodeText(node);
      }
      else if (name.equals(XmlTokens.AFTER_LISTENER))
      {
        afterListener = XmlUtil.getNullifiedAndTrimmedNodeText(node);
      }
    }

    // A call needs a target: with neither reference there is nothing to call.
    if (!hasStaticReference && (dynamicReference == null))
    {
      LOG.warning("MUST_SPECIFY_OR",
                  XmlUtil.addLocation(LOG, pc, XmlTokens.TASK_FLOW_REFERENCE,
                                      XmlTokens.DYNAMIC_TASK_FLOW_REFERENCE,
                                      TASK_FLOW_CALL));
      return null;
    }

    // With both references present, dynamicReference is cleared so that only the static id reaches
    // the builder.
    if (hasStaticReference && (dynamicReference != null))
    {
      // the static reference wins
      LOG.warning("PARSE_DUPLICATE_TASKFLOW_REFERENCE",
                  XmlUtil.addLocation(LOG, pc, XmlTokens.TASK_FLOW_REFERENCE,
                                      XmlTokens.DYNAMIC_TASK_FLOW_REFERENCE));
      dynamicReference = null;
    }

    // The live LinkedHashMaps are handed over; Builder.init wraps them, so nothing may add to
    // inputs or returns after this point.
    TaskFlowCallXmlImpl.Builder builder = new TaskFlowCallXmlImpl.Builder();
    builder.taskFlowId(taskFlowId)
           .dynamicTaskFlowReference(dynamicReference)
           .inputParameters(inputs)
           .inputParameterMap(inputParameterMap)
           .returnValues(returns)
           .runAsDialog(runAsDialog)
           .dialogReturnValue(dialogReturnValue)
           .displayType(displayType)
           .remoteAppUrl(remoteAppUrl)
           .beforeListener(beforeListener)
           .afterListener(afterListener);
    builder.uiInfo(uiInfo);
    builder.parsingContext(pc);

    // The DOM element is kept on the built object only for a mutable parsing context.
    if (pc.isMutable())
    {
      builder.node(element);
    }

    return builder.build();
  }

  /**
   * Parses a <code>task-flow-reference</code> (<code>document</code> and
   * <code>id</code> children); a missing document means the document of the
   * parsing context.
   */
  private static TaskFlowId parseTaskFlowReference(ParsingContext pc, Node node)
  {
    // The id is required; the document is optional.
    String id = XmlUtil.getNullifiedAndTrimmedNodeText(
                  XmlUtil.getChildByName(node, XmlTokens.ID));
    if (id == null)
    {
      LOG.warning("PARSE_NULL_VALUE",
                  XmlUtil.addLocation(LOG, pc, XmlTokens.TASK_FLOW_REFERENCE, XmlTokens.ID));
      return null;
    }

    String document = XmlUtil.getNullifiedAndTrimmedNodeText(
                        XmlUtil.getChildByName(node, XmlTokens.DOCUMENT));
    if (document == null)
    {
      // For example, a reference holding only <id>f</id>, parsed from /WEB-INF/a.xml, becomes
      // TaskFlowId("/WEB-INF/a.xml", "f").
      document = pc.getDocumentName();
    }

    try
    {
      // TaskFlowId rejects some document/id pairs with IllegalArgumentException. That becomes a
      // warning naming document#id, with the exception itself logged only at FINEST.
      return new TaskFlowId(document, id);
    }
    catch (IllegalArgumentException iaex)
    {
      LOG.warning("PARSE_INVALID_VALUE",
                  XmlUtil.addLocation(LOG, pc, XmlTokens.TASK_FLOW_REFERENCE,
                                      document + "#" + id));
      LOG.finest(iaex);
      return null;
    }
  }

  private static String parseDisplayType(ParsingContext pc, Node displayTypeNode)
  {
    // The first recognized child decides the type. Each unknown child before it gets a warning;
    // children after it are never examined.
    for (Element kid : XmlUtil.getChildElements(displayTypeNode))
    {
      String name = kid.getNodeName();
      if (name.equals(XmlTokens.INLINE_POPUP) || name.equals(XmlTokens.EXTERNAL_WINDOW))
        return name;

      LOG.warning("PARSE_UNKNOWN_ELEMENT",
                  XmlUtil.addLocation(LOG, pc, name, XmlTokens.DISPLAY_TYPE));
    }
    return null;
  }

  /**
   * Parses an <code>input-parameter</code> or <code>return-value</code>
   * mapping into the map. A later mapping with the same name replaces the
   * earlier one (with a warning).
   * @return false if the mapping is not valid
   */
  private static boolean addMapping(ParsingContext pc, Node node,
                                    Map<String, ValueMapping> mappings)
  {
    // A null result means ValueMappingXmlImpl rejected the element.
    ValueMapping mapping = ValueMappingXmlImpl.parse(pc, node);
    if (mapping == null)
      return false;

    String name = mapping.getValueName();
    if (mappings.containsKey(name))
    {
      LOG.warning("DUPLICATE_PARAMETER",
                  XmlUtil.addLocation(LOG, pc, name, node.getNodeName()));
    }
    // Later wins. For example, with input-parameter p then q then p again, the map holds q and the
    // second p, and p keeps its first position because LinkedHashMap does not reorder a replaced
    // key.
    mappings.put(name, mapping);
    return true;
  }

  /**
   * Compares only the fields this class declares; the id, UI info and parsing context held by the
   * superclass are not compared here.
   */
  boolean equivalent(TaskFlowCallXmlImpl other)
  {
    if (this == other)
      return true;

    if (other == null)
      return false;

    boolean result =
      equals(mTaskFlowId, other.mTaskFlowId) &&
      equals(mDynamicTaskFlowReference, other.mDynamicTaskFlowReference) &&
      equals(mInputParameterMap, other.mInputParameterMap) &&
      equals(Boolean.valueOf(mRunAsDialog), Boolean.valueOf(other.mRunAsDialog)) &&
      equals(mDialogReturnValue, other.mDialogReturnValue) &&
      equals(mDisplayType, other.mDisplayType) &&
      equals(mRemoteAppUrl, other.mRemoteAppUrl) &&
      equals(mBeforeListener, other.mBeforeListener) &&
      equals(mAfterListener, other.mAfterListener);

    return result &&
           equivalentMappings(mInputParameters, other.mInputParameters) &&
           equivalentMappings(mReturnValues, other.mReturnValues);
  }

  private static boolean equivalentMappings(Map<String, ValueMapping> one,
                                            Map<String, ValueMapping> two)
  {
    // With equal sizes, finding every key of one in two (the loop below) means both maps have the
    // same key set.
    if (one.size() != two.size())
      return false;

    for (Map.Entry<String, ValueMapping> entry : one.entrySet())
    {
      // The casts assume each mapping is a ValueMappingXmlImpl; any other ValueMapping type throws
      // ClassCastException.
      ValueMappingXmlImpl mapping = (ValueMappingXmlImpl)entry.getValue();
      // When two lacks the key, otherMapping is null and is passed to equivalent as is.
      ValueMappingXmlImpl otherMapping = (ValueMappingXmlImpl)two.get(entry.getKey());
      if (!mapping.equivalent(otherMapping))
        return false;
    }
    return true;
  }

  private TaskFlowId                mTaskFlowId;
  private String                    mDynamicTaskFlowReference;
  /**
   * Empty rather than null, so the getters give a usable map even on an instance that was never
   * built.
   */
  private Map<String, ValueMapping> mInputParameters = Collections.emptyMap();
  private String                    mInputParameterMap;
  private Map<String, ValueMapping> mReturnValues = Collections.emptyMap();
  private boolean                   mRunAsDialog;
  private String                    mDialogReturnValue;
  private String                    mDisplayType;
  private String                    mRemoteAppUrl;
  private String                    mBeforeListener;
  private String                    mAfterListener;

  /**
   * Serves both as the element name in warnings and as the activity type the Builder sets.
   */
  private static final String TASK_FLOW_CALL = "task-flow-call";
  private static final ADFLogger LOG = LogUtils.createADFLogger(TaskFlowCallXmlImpl.class);

  /**
   * Builds {@link TaskFlowCallXmlImpl} instances; the built object is its own
   * activity metadata object.
   */
  protected static class Builder
    extends ActivityXmlImpl.Builder
  {
    public Builder()
    {
      super();
      // The activity type is fixed when the builder is made, so no caller can build a task flow
      // call with another type.
      activityType(TASK_FLOW_CALL);
    }

    public TaskFlowCallXmlImpl.Builder taskFlowId(TaskFlowId taskFlowId)
    {
      mTaskFlowId = taskFlowId;
      return this;
    }

    public TaskFlowCallXmlImpl.Builder dynamicTaskFlowReference(String expression)
    {
      mDynamicTaskFlowReference = expression;
      return this;
    }

    public TaskFlowCallXmlImpl.Builder inputParameters(Map<String, ValueMapping> inputs)
    {
      mInputParameters = inputs;
      return this;
    }

    public TaskFlowCallXmlImpl.Builder inputParameterMap(String expression)
    {
      mInputParameterMap = expression;
      return this;
    }

    public TaskFlowCallXmlImpl.Builder returnValues(Map<String, ValueMapping> returnValues)
    {
      mReturnValues = returnValues;
      return this;
    }

    public TaskFlowCallXmlImpl.Builder runAsDialog(boolean runAsDialog)
    {
      mRunAsDialog = runAsDialog;
      return this;
    }

    public TaskFlowCallXmlImpl.Builder dialogReturnValue(String dialogReturnValue)
    {
      mDialogReturnValue = dialogReturnValue;
      return this;
    }

    public TaskFlowCallXmlImpl.Builder displayType(String displayType)
    {
      mDisplayType = displayType;
      return this;
    }

    public TaskFlowCallXmlImpl.Builder remoteAppUrl(String remoteAppUrl)
    {
      mRemoteAppUrl = remoteAppUrl;
      return this;
    }

    public TaskFlowCallXmlImpl.Builder beforeListener(String beforeListener)
    {
      mBeforeListener = beforeListener;
      return this;
    }

    public TaskFlowCallXmlImpl.Builder afterListener(String afterListener)
    {
      mAfterListener = afterListener;
      return this;
    }

    @Override
    public TaskFlowCallXmlImpl build()
    {
      TaskFlowCallXmlImpl built = new TaskFlowCallXmlImpl();
      // init is separate from build so that a subclass builder can fill its own instance with
      // these fields.
      init(built);
      return built;
    }

    protected void init(TaskFlowCallXmlImpl built)
    {
      super.init(built);
      built.mTaskFlowId = mTaskFlowId;
      built.mDynamicTaskFlowReference = mDynamicTaskFlowReference;
      // These are views, not copies: they stay read-only only because parse keeps no other
      // reference to its maps after build.
      built.mInputParameters = Collections.unmodifiableMap(mInputParameters);
      built.mInputParameterMap = mInputParameterMap;
      built.mReturnValues = Collections.unmodifiableMap(mReturnValues);
      built.mRunAsDialog = mRunAsDialog;
      built.mDialogReturnValue = mDialogReturnValue;
      built.mDisplayType = mDisplayType;
      built.mRemoteAppUrl = mRemoteAppUrl;
      built.mBeforeListener = mBeforeListener;
      built.mAfterListener = mAfterListener;
      // The built object is its own metadata object, as required by getMetadataObject for
      // activities parsed from XML.
      built.setMetadataObject(built);
    }

    private TaskFlowId                mTaskFlowId;
    private String                    mDynamicTaskFlowReference;
    private Map<String, ValueMapping> mInputParameters = Collections.emptyMap();
    private String                    mInputParameterMap;
    private Map<String, ValueMapping> mReturnValues = Collections.emptyMap();
    private boolean                   mRunAsDialog;
    private String                    mDialogReturnValue;
    private String                    mDisplayType;
    private String                    mRemoteAppUrl;
    private String                    mBeforeListener;
    private String                    mAfterListener;
  }
}
