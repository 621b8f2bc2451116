/*
 * Parses a bookmark element into an object holding its url-parameter children keyed by name and
 * the trimmed text of its method child, on top of the UI info that the superclass parses. parse
 * gathers these pieces into a Builder, whose init wraps the parameter map as unmodifiable before
 * handing it to the new instance. The DOM node is kept only when the parsing context is mutable.
 * The setters and the add and remove methods edit that node through the inherited modification
 * helpers; they do not change the parsed map or method.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.adf.controller.metadata.model.Bookmark;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** Represents a bookmark tag. */
public final class BookmarkXmlImpl extends UIInfoXmlImpl implements Bookmark {
    private static final ADFLogger  LOG = LogUtils.createADFLogger(BookmarkXmlImpl.class);
    // This Map will be unmodifiable, but not immutable.
    private Map<String,UrlParameter> mParameters;
    private String                  mMethod;

    protected BookmarkXmlImpl() {
    }

    public Map<String,UrlParameter> getUrlParameters() {
        return mParameters;
    }

    public String getMethod() {
        return mMethod;
    }

    public static Bookmark parse(ParsingContext pc, Node node) {
        UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);
        List<Node> parameterNodes =
            XmlUtil.getChildrenByName(node, "url-parameter");
        // The capacity lets n entries fit under HashMap's 0.75 load factor without a resize: for 3
        // nodes, 3 / 0.75 = 4, plus 1 gives 5.
        Map<String,UrlParameter> parameters =
            new HashMap<String,UrlParameter>(((int)(parameterNodes.size() / 0.75f) + 1));
        for (Node parameterNode : parameterNodes) {
            UrlParameter urlParam = UrlParameterXmlImpl.parse(pc, parameterNode);
            // Parameters that the sub-parser rejects come back null and are skipped. A later
            // url-parameter with the same name replaces an earlier one in the map.
            if (urlParam != null) {
                parameters.put(urlParam.getName(), urlParam);
            }
        }
        Node methodNode = XmlUtil.getChildByName(node, "method");
        String method = XmlUtil.getNullifiedAndTrimmedNodeText(methodNode);

        Builder builder = new Builder().parameters(parameters).method(method);
        builder.uiInfo(uiInfo).parsingContext(pc);
        // The node is stored only for mutable contexts. For a read-only context every modifying
        // method fails the mutability check, logs, and returns false.
        if (pc.isMutable()) {
            builder.node(node);
        }
        return builder.build();
    }

    protected static Node createBookmarkNode(ParsingContext pc, Document document) {
        return XmlUtil.createNode(document, "bookmark");
    }

    public boolean setMethod(String method) {
        return setNodeValue("method", method);
    }

    public UrlParameter getUrlParameter(String name) {
        ParsingContext pc = getParsingContext();
        // A null or blank name logs and returns null. Otherwise the name is looked up in the map
        // built at parse time.
        name = XmlUtil.nullifyAndTrim(name);
        if (name == null) {
            XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_PARAMETER_NAME");
            return null;
        }
        return mParameters.get(name);
    }

    public boolean addUrlParameter(UrlParameter parameter) {
        // Passing the parse-time key set lets addParameter reject a name that already exists. A
        // null parameter gives a null name and is rejected there with a logged message.
        return addParameter(mParameters != null ? mParameters.keySet() : null,
                            parameter != null ? parameter.getName() : null, parameter,
                            "url-parameter", LOG);
    }

    public boolean removeUrlParameter(UrlParameter parameter) {
        // removeParameter refuses names that are absent from the parse-time key set, and logs that
        // the parameter was not found.
        return removeParameter(mParameters != null ? mParameters.keySet() : null,
                               parameter != null ? parameter.getName() : null, parameter,
                               LOG);
    }

    boolean equivalent(BookmarkXmlImpl other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        }
        // Method text and inherited state are compared before the more costly per-parameter walk.
        boolean result = equals(mMethod, other.mMethod) && super.equivalent(other);
        if (!result) {
            return result;
        }
        if (mParameters.size() != other.mParameters.size()) {           
            return false;
        }
        Set<Map.Entry<String,UrlParameter>> entrySet = mParameters.entrySet();
        // The loop stops at the first entry whose values differ and leaves result false. Two null
        // values under the same key count as equal.
        for (Map.Entry<String,UrlParameter> e : entrySet) {
            UrlParameterXmlImpl param = (UrlParameterXmlImpl)e.getValue();
            UrlParameterXmlImpl otherParam = (UrlParameterXmlImpl)other.mParameters.get(e.getKey());
            if (param != null) {
                if (param.equivalent(otherParam)) {
                    continue;
                } else {
                    result = false;
                }
            } else if (otherParam == null) {
                continue;
            } else {
                result = false;
            }
            break;
        }
        return result;
    }

    protected static class Builder extends UIInfoXmlImpl.Builder {

        private Map<String,UrlParameter> mParameters = Collections.emptyMap();
        private String mMethod;

        public Builder() {
            super();
        }

        public Builder parameters(Map<String,UrlParameter> parameters) {
            mParameters = parameters;
            return this;
        }

        public Builder method(String method) {
            mMethod = method;
            return this;
        }

        @Override
        public BookmarkXmlImpl build() {
            BookmarkXmlImpl built = new BookmarkXmlImpl();
            init(built);
            return built;
        }

        protected void init(BookmarkXmlImpl built) {
            super.init(built);

            // Make the map unmodifiable, but not immutable.
            built.mParameters =
                    Collections.unmodifiableMap(mParameters);
            built.mMethod = mMethod;
        }
    }
}
