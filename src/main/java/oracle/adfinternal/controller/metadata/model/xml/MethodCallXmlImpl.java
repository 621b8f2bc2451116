/*
 * Turns a method-call activity's XML element into a read-only object, and edits that element when
 * the parsing context allows changes. The static parse reads the method, parameter, return-value
 * and outcome children. When a required part is missing or bad, it logs a warning and returns
 * null. Otherwise it hands the values to the nested Builder, which fills both the activity-level
 * and the method-call fields. setConvertToString, setDefaultOutcome and removeParameter edit the
 * DOM node directly and leave the fields captured at parse time unchanged. createMethodCallNode
 * builds a new detached element that carries either a fixed outcome or a to-string marker.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import oracle.adf.controller.metadata.model.MethodCall;
import oracle.adf.controller.metadata.model.Parameter;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MethodCallXmlImpl extends ActivityXmlImpl
  implements MethodCall, ActivityParsingLogic {
  private static final ADFLogger LOG = LogUtils.createADFLogger(MethodCallXmlImpl.class);

  protected MethodCallXmlImpl() {
    super();
  }

  public String getMethod() {
    return mMethod;
  }

  public List<Parameter> getParameters() {
    return mParams;
  }

  public boolean convertToString() {
    return mConvertToString;
  }

  public String getDefaultOutcome() {
    return mDefaultOutcome;
  }

  public String getReturnValue() {
    return mReturnValue;
  }

  /**
   * Delegates to the static parse so the parser can be reached through the ActivityParsingLogic
   * instance interface.
   */
  public MethodCall parseMetadata(ParsingContext pc, Element element) {
    return parse(pc, element);
  }

  public static MethodCall parse(ParsingContext pc, Element element) {
    // UI info is parsed before any validation, so it is computed even when the element is later
    // rejected.
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, element);

    String method = parseBinding(element);
    if (method == null) {
      LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, "method-call", "method"));
      return null;
    }

    // Null means a parameter failed to parse; an element with no parameter children yields an
    // empty list, not null.
    List<Parameter> params = parseParameters(pc, element);
    if (params == null) {
      return null;
    }

    String returnValue = parseReturnValue(element);

    Node outcomeNode = XmlUtil.getChildByName(element, "outcome");
    if (outcomeNode == null) {
      LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, "method-call", "outcome"));
      return null;
    }

    // An empty outcome element with no child elements is rejected the same way as a missing one.
    List<Element> outcomeChildrenNodes = XmlUtil.getChildElements(outcomeNode);
    if ((outcomeChildrenNodes == null) || (outcomeChildrenNodes.size() == 0)) {
      LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, "method-call", "outcome"));
      return null;
    }

    boolean toString = parseToString(outcomeNode);

    String defaultOutcome = null;
    // fixed-outcome is optional, but when present its text must not be blank, otherwise the whole
    // element is rejected.
    Node defaultOutcomeNode = XmlUtil.getChildByName(outcomeNode, "fixed-outcome");
    if (defaultOutcomeNode != null) {
      defaultOutcome = XmlUtil.getNullifiedAndTrimmedNodeText(defaultOutcomeNode);
      if (defaultOutcome == null) {
        LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, "method-call", "fixed-outcome"));
        return null;
      }
    }

    // At least one of to-string and fixed-outcome is required; if both are present, both values
    // are kept, so convertToString is true and defaultOutcome is set.
    if ((toString == false) && (defaultOutcome == null)) {
      LOG.warning("MUST_SPECIFY_OR", XmlUtil.addLocation(LOG, pc, "to-string", "fixed-outcome",
                                                         "method-call"));
      return null;
    }

    MethodCallXmlImpl.Builder builder;
    builder = new MethodCallXmlImpl.Builder().method(method).params(params).convertToString(toString).defaultOutcome(defaultOutcome).returnValue(returnValue);

    //ActivityXmlImpl metadata info
    builder.activityType("method-call");
    builder.uiInfo(uiInfo);
    builder.parsingContext(pc);

    // Add node and document if mutable
    if (pc.isMutable()) {
      builder.node(element);
    }
  
    MethodCallXmlImpl methodCall = builder.build();
    methodCall.setMetadataObject(methodCall);
    return methodCall;
  }

  /**
   * Only switching to-string on is supported: it ensures an outcome element exists, removes any
   * fixed-outcome, then inserts to-string. mConvertToString is not updated.
   */
  public boolean setConvertToString(boolean convertToString) {
    if (!checkModificationAllowed()) {
      return false;
    }
    ParsingContext pc = getParsingContext();
    // A false argument returns false and leaves the node untouched.
    if(convertToString == false)
      return false;
    //If it is true we have to make outcome as <to-string/>
    Node outcomeNode = XmlUtil.getChildByName(getNode(), "outcome");
    if (outcomeNode == null)
      outcomeNode = XmlUtil.createAndInsertNode(pc, getNode(), "outcome");
    Node fixedOutcomeNode = XmlUtil.getChildByName(outcomeNode, "fixed-outcome");
    // Removal must succeed before the insert, so a failed removal returns false without adding
    // to-string.
    if(fixedOutcomeNode != null){
      if(!XmlUtil.removeNode(outcomeNode, fixedOutcomeNode))
        return false;
    }
    if(XmlUtil.createAndInsertNode(pc, outcomeNode, "to-string") != null)
      return true;
    else
      return false;
  }
  /**
   * Mirrors setConvertToString: removes any to-string child, then stores the trimmed text in
   * fixed-outcome. mDefaultOutcome is not updated.
   */
  public boolean setDefaultOutcome(String defaultOutcome) {
    if (!checkModificationAllowed()) {
      return false;
    }
    ParsingContext pc = getParsingContext();
    // A blank argument such as "  " becomes null here and is logged as severe and refused.
    String trimmed = XmlUtil.nullifyAndTrim(defaultOutcome);
    if(trimmed ==null)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_FIXED_OUTCOME_NOT_SPECIFIED");
      return false;
    }
    Node outcomeNode = XmlUtil.getChildByName(getNode(), "outcome");
    if (outcomeNode == null)
      outcomeNode = XmlUtil.createAndInsertNode(pc, getNode(), "outcome");
    Node toStringNode = XmlUtil.getChildByName(outcomeNode, "to-string");
    if(toStringNode != null){
      if(!XmlUtil.removeNode(outcomeNode, toStringNode))
        return false;
    }
    if(XmlUtil.setAddOrRemoveNode(pc, outcomeNode, "fixed-outcome", trimmed))
      return true;
    else
      return false;
  }
  /**
   * The helper is given the current value and a message key to log when the new value is null.
   */
  public boolean setMethod(String method) {
    return setNotNullNodeValue("method",
                               mMethod,
                               method,
                               LOG,
                               "DTRT_METHOD_NOT_SPECIFIED");
  }
  public boolean setReturnValue(String returnValue) {
    return setNodeValue("return-value", returnValue);
  }

  public boolean addParameter(Parameter parameter) {
    return addNodeHolder(parameter, LOG, "DTRT_NULL_PARAMETER");
  }

  /**
   * All or nothing: three parameter nodes with the second failing yields null, discarding the
   * first, and parse then rejects the whole method call.
   */
  private static List<Parameter> parseParameters(ParsingContext pc, Element element) {
    
    List<Node> paramNodes = XmlUtil.getChildrenByName(element, "parameter");
    if (paramNodes.isEmpty()) {
      return Collections.<Parameter>emptyList();
    }

    // Parse parameters
    List<Parameter> params = new ArrayList<Parameter>(paramNodes.size());
    for (Node paramNode : paramNodes) {
      Parameter param = ParameterXmlImpl.parse(pc, paramNode, false, true);
      if (param != null) {
        params.add(param);
      }
      else {
        return null;
      }
    }
    return params;
  }

  /**
   * A null result here, for a missing or blank method child, is what makes parse reject the
   * element.
   */
  private static String parseBinding(Element element) {
    Node bindingNode = XmlUtil.getChildByName(element, "method");
    return XmlUtil.getNullifiedAndTrimmedNodeText(bindingNode);
  }
  private static String parseReturnValue(Element element) {
    Node returnValueNode = XmlUtil.getChildByName(element, "return-value");
    return XmlUtil.getNullifiedAndTrimmedNodeText(returnValueNode);
  }
  /**
   * Only the presence of to-string counts; its content is ignored.
   */
  private static boolean parseToString(Node outcomeNode) {
     boolean toString = false;
     Node toStringNode = XmlUtil.getChildByName(outcomeNode,"to-string");
     if (toStringNode != null){
       toString = true;
     }
     return toString;
  }
  /**
   * Checks membership against the parse-time list and then removes the parameter's node from this
   * element. mParams is unmodifiable and unchanged, so getParameters still returns the removed
   * parameter.
   */
  public boolean removeParameter(Parameter parameter) {
    if (!checkModificationAllowed()) {
      return false;
    }

    ParsingContext pc = getParsingContext();
    if (parameter == null) {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_PARAMETER");
      return false;
    }
    if (!mParams.contains(parameter)) {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_PARAMETER_NOT_FOUND",
                    parameter.getValueExpression());
      return false;
    }

    return XmlUtil.removeNode(getNode(), parameter.getNode());
  }

  /**
   * Compares the four scalar fields, then the parameters pairwise by position, so the same
   * parameters in a different order are not equivalent.
   */
  boolean equivalent(MethodCallXmlImpl other) {

      if (this == other) {
        return true;
      }

      if (other == null) {
        return false;
      }

      boolean result = equals(mMethod, other.mMethod) && equals(mDefaultOutcome, other.mDefaultOutcome) 
                       && equals(mReturnValue, other.mReturnValue) && equals(mConvertToString, other.mConvertToString);
      if (!result) {
        return false;
      }

      if (mParams.size() != other.mParams.size()) {
        return false;
      }
      
      for (int i = 0; i < mParams.size(); i++) {
       
        // The cast throws ClassCastException for any parameter that is not a ParameterXmlImpl.
        ParameterXmlImpl param = (ParameterXmlImpl)mParams.get(i);
        ParameterXmlImpl otherParam = (ParameterXmlImpl)other.mParams.get(i);

        // A null entry matches only a null entry at the same position.
        if (param != null) {
          if (!param.equivalent(otherParam)) {
              result = false;
              break;
          }
        }
        else if (otherParam != null) {
            result = false;
            break;
        }
      }
      return result;
  }
  /**
   * These fields hold the values read at parse time.
   */
  private String mMethod;
  private String mReturnValue;
  /**
   * Unmodifiable view set in Builder.init.
   */
  private List<Parameter> mParams;
  private boolean mConvertToString;
  private String mDefaultOutcome;

  /**
   * Builder for method-call instances that also carries the activity-level settings from
   * ActivityXmlImpl.Builder.
   */
  protected static class Builder extends ActivityXmlImpl.Builder {

    public Builder() {
      super();
    }

    public MethodCallXmlImpl.Builder method(String binding) {
      mBinding = binding;
      return this;
    }

    public MethodCallXmlImpl.Builder params(List<Parameter> params) {
      mParams = params;
      return this;
    }
    public MethodCallXmlImpl.Builder convertToString(boolean convertToString) {
      mConvertToString = convertToString;
      return this;
    }
    public MethodCallXmlImpl.Builder defaultOutcome(String defaultOutcome) {
      mDefaultOutcome = defaultOutcome;
      return this;
    }
    public MethodCallXmlImpl.Builder returnValue(String returnValue) {
      mReturnValue = returnValue;
      return this;
    }

    public MethodCallXmlImpl build() {
      MethodCallXmlImpl built = new MethodCallXmlImpl();
      init(built);
      return built;
    }

    /**
     * Runs the parent init first so the activity-level fields are set before the method-call
     * fields.
     */
    protected void init(MethodCallXmlImpl built) {
      super.init(built);
      built.mMethod = mBinding;
      // Throws NullPointerException if params(null) was called; the builder otherwise defaults to
      // an empty list.
      built.mParams = Collections.unmodifiableList(mParams);
      built.mConvertToString = mConvertToString;
      built.mDefaultOutcome = mDefaultOutcome;
      built.mReturnValue = mReturnValue; 
    }
    private String mBinding;
    private List<Parameter> mParams = Collections.emptyList();
    private boolean mConvertToString;
    private String mDefaultOutcome;
    private String mReturnValue;
  }
  /**
   * Builds a method-call element with a method child and an outcome child. A null fixedOutcome
   * selects to-string instead. It returns null when creating the element, the method child or the
   * chosen outcome child fails.
   */
  protected static Node createMethodCallNode(ParsingContext pc, Document document, String method, String fixedOutcome) {

    Node methodCallNode = XmlUtil.createNode(document, "method-call");
    if (methodCallNode == null ) {
        return null;
      }

    if (XmlUtil.createAndInsertNode(pc, methodCallNode, "method", method) == null ) {
      return null;
    }

    Node outcomeNode = XmlUtil.createAndInsertNode(pc, methodCallNode, "outcome");
    if(fixedOutcome != null) {
      if(XmlUtil.createAndInsertNode(pc, outcomeNode, "fixed-outcome",fixedOutcome) == null)
        return null;
    }
    else {
            if(XmlUtil.createAndInsertNode(pc, outcomeNode, "to-string") == null) 
               return null;
    }
    return methodCallNode;
  }
}
