package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.Converter;
import oracle.adf.controller.metadata.model.NamedParameter;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowInputParameter;
import oracle.adf.controller.metadata.model.UIInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XML-specific implementation of {@link TaskFlowInputParameter}.
 *
 */
@SuppressWarnings("serial")
public final class TaskFlowInputParameterXmlImpl extends NamedParameterXmlImpl implements TaskFlowInputParameter
{
    // ValueHolder members.
    private boolean mIsRequired;
    private String mConverter;

    // Accessor methods defined in the TaskFlowInputParameter interface
    /**
     * {@inheritDoc}
     */
    public boolean isRequired()
    {
        return mIsRequired;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConverter()
    {
        return mConverter;
    }

    /**
     * Creates a new instance of TaskFlowInputParameterXmlImpl.
     */
    protected TaskFlowInputParameterXmlImpl()
    {
    }

    /**
     * Parses the given node as an input parameter.
     * @param pc The parsing context.
     * @param node The node to parse.
     * @return A parsed input parameter.
     */
    public static TaskFlowInputParameter parse(final ParsingContext pc,
                                               final Node node)
    {
        // Run through common parsing.
        final NamedParameter param = NamedParameterXmlImpl.parse(pc, node);
        // If the common name/type/value parse yields null, the whole parameter is discarded rather
        // than built partially.
        if (param == null)
        {
            return null;
        }
        
        // Get required child node, if any.
        final Node requiredNode = XmlUtil.getChildByName(node, "required");
        // The mere presence of a "required" child marks the parameter as required. Its text
        // content is never read, so an empty element still counts as required.
        final boolean isRequired = (requiredNode != null) ? true : false;

        // Parse the ui-info and converter node, if any.
        final UIInfo uiInfo = UIInfoXmlImpl.parse(pc, node);
        // Only the converter's string is stored in the built object, not the Converter itself;
        // with no converter element the value is null.
        final Converter converter = ConverterXmlImpl.parse(pc, node);
        
        // Build the object.
        final TaskFlowInputParameterXmlImpl.Builder builder =
          new TaskFlowInputParameterXmlImpl.Builder().converter(converter != null ? converter.getConverter() : null).isRequired(isRequired);
        builder.name(param.getName()).type(param.getType()).value(param.getValueExpression()).uiInfo(uiInfo).parsingContext(pc);
        // The DOM node is kept only for a mutable context; setRequired and setConverter edit that
        // node.
        if (pc.isMutable())
        {
          builder.node(node);
        }
        return builder.build();
    }

    /**
     * {@inheritDoc}
     */
    public boolean setConverter(final String converter)
    {
        return setNodeValue("converter", converter);
    }

    /**
     * {@inheritDoc}
     */
    public boolean setRequired(final boolean required)
    {
        if (!checkModificationAllowed())
        {
            return false;
        }
        
        // Bail if value is already set.
        if (required == mIsRequired)
        {
            return false;
        }
        
        // Add or remove the required child node.
        final ParsingContext pc = getParsingContext();
        final Node inputParamNode = getNode();
        if (required)
        {
            // The flag changes only after the DOM insert succeeds, so the field and the XML stay
            // in step.
            if (XmlUtil.createAndInsertNode(pc, inputParamNode, "required") != null)
            {
                mIsRequired = true;
                return true;
            }
    
            return false;
        }
        
        // The flag clears only when removeNodeIfExists reports success; otherwise it stays true
        // and false is returned.
        mIsRequired = !XmlUtil.removeNodeIfExists(inputParamNode, "required");
        return !mIsRequired;
    }
    
    /**
     * Creates and returns task flow input-parameter node.
     * 
     * @param pc Parsing context.
     * @param document The document object for the xml tree.
     * @param name The name of the input parameter.
     * 
     * @return The input parameter node.
     */
    protected static Node createTaskFlowInputParameterNode(final ParsingContext pc,
                                                           final Document document,
                                                           final String name)
    {
        // Returns null if either the element or its mandatory name child cannot be created.
        final Node paramNode = XmlUtil.createNode(document, "input-parameter-definition");
        if (paramNode == null)
        {
            return null;
        }

        // Mandatory child node.
        if (XmlUtil.createAndInsertNode(pc, paramNode, "name", name) == null)
        {
            return null;
        }

        return paramNode;
    }

    /*
     * A task flow input parameter builder.
     */
    protected static class Builder extends NamedParameterXmlImpl.Builder
    {
        private boolean mIsRequired;
        private String mConverter;

        public Builder()
        {
        }

        public TaskFlowInputParameterXmlImpl.Builder isRequired(boolean isRequired)
        {
            mIsRequired = isRequired;
            return this;
        }

        public TaskFlowInputParameterXmlImpl.Builder converter(String converter)
        {
            mConverter = converter;
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TaskFlowInputParameterXmlImpl build()
        {
            TaskFlowInputParameterXmlImpl built = new TaskFlowInputParameterXmlImpl();
            init(built);
            return built;
        }

        /**
         * The base builder fields are copied first, then this class's own fields; subclasses
         * follow the same order.
         */
        protected void init(TaskFlowInputParameterXmlImpl built)
        {
            super.init(built);
            built.mIsRequired = mIsRequired;
            built.mConverter = mConverter;
        }
    }
}
