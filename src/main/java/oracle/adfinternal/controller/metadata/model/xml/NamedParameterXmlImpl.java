/*
 * Reads a named parameter element from a DOM node into a model object. The shared parameter parse
 * supplies the type and value expression, and this code adds the required name child and the UI
 * info. A Builder then copies the collected fields onto a new instance. The source node is
 * attached to the instance only when the parsing context is mutable.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.NamedParameter;
import oracle.adf.controller.metadata.model.Parameter;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Node;

public class NamedParameterXmlImpl extends ParameterXmlImpl
  implements NamedParameter {

  protected NamedParameterXmlImpl() {
    super();
  }

  public String getName() {
    return mName;
  }

  /**
   * Returns null when the base parameter parse fails, or when the name child is missing or blank
   * after trimming; a missing name is also logged as a warning that carries the element's
   * location.
   */
  public static NamedParameter parse(ParsingContext pc, Node node) {
    Parameter param = ParameterXmlImpl.parse(pc, node, false, false);
    if (param == null)  {
      return null;
    }

    Node nameNode = XmlUtil.getChildByName(node, "name");
    String name = XmlUtil.getNullifiedAndTrimmedNodeText(nameNode);
    if (name == null) {
      LOG.warning("PARSE_NULL_VALUE",
                  XmlUtil.addLocation(LOG, pc, "parameter", "name"));
      return null;
    }
   
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);
    
    Builder builder = new NamedParameterXmlImpl.Builder().name(name);
    // Type and value come from the base parse result rather than being read again from the node,
    // so that parse result serves only as a carrier for them.
    builder.type(param.getType()).value(param.getValueExpression());
    builder.uiInfo(uiInfo);
    
    builder.parsingContext(pc);
    // Add node and document if mutable
    if (pc.isMutable()) {
      builder.node(node);
    }
    return builder.build();
  }

  public boolean setName(String name) {
    return setNotNullNodeValue("name", mName, name, LOG, "DTRT_NAME_VALUE_NOT_SPECIFIED");
  }

  private String mName;

  protected static class Builder
    extends ParameterXmlImpl.Builder {

    public Builder() {
      super();
    }

    public Builder name(String name) {
      mName = name;
      return this;
    }
    public NamedParameterXmlImpl build() {

      NamedParameterXmlImpl built = new NamedParameterXmlImpl();
      init(built);
      return built;
    }

    /**
     * The base init runs first so that inherited fields are set before the name is copied; build
     * depends on this method to fill the instance it creates.
     */
    protected void init(NamedParameterXmlImpl built) {
      super.init(built);
      built.mName = mName;
    }

    private String mName;
  }

  private static final ADFLogger LOG =
    LogUtils.createADFLogger(NamedParameterXmlImpl.class);
}
