/*
 * Reads and edits train-stop metadata: four optional text settings named outcome, sequential, skip
 * and ignore, plus any ui-info. parse walks the element's direct children once, matches each
 * element child by name and stores its text through XmlUtil.getNullifiedAndTrimmedNodeText, then
 * passes the values through Builder. The DOM element is kept only for mutable contexts, and each
 * setter writes a child of the matching name through setNodeValue. equivalent compares the four
 * settings and then defers to the inherited comparison.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TrainStop;
import oracle.adf.controller.metadata.model.UIInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML-specific implementation of TrainStop.
 */
@SuppressWarnings("serial")
public final class TrainStopXmlImpl extends UIInfoXmlImpl implements TrainStop
{
    private String mOutcome;
    private String mSequential;
    private String mSkip;
    private String mIgnored;

    protected TrainStopXmlImpl()
    {
    }

    @Override
    public String getOutcome()
    {
        return mOutcome;
    }

    @Override
    public String getSequential()
    {
        return mSequential;
    }

    @Override
    public String getSkip()
    {
        return mSkip;
    }

    @Override
    public String getIgnore()
    {
        return mIgnored;
    }

    /**
     * Parses the given node as a train stop.
     * @param pc The parsing context.
     * @param trainStopNode The train stop node to parse.
     * @return The train stop built from this node.
     */
    static public TrainStop parse(final ParsingContext pc,
                                  final Node trainStopNode)
    {
        // trainStopNode must not be null, because getChildNodes is called on it with no check.
        final NodeList kids = trainStopNode.getChildNodes();
        final int count = kids.getLength();

        String outcome = null;
        String sequential = null;
        String skip = null;
        String ignored = null;
        
        // ui-info is read from the same element before the loop, and the loop skips any child
        // whose name is not one of the four settings.
        final UIInfo uiInfo = UIInfoXmlImpl.parse(pc, trainStopNode);
        for (int i = 0; i < count; i++)
        {
            final Node node = kids.item(i);
            // Skips text, comment and other non-element children, such as whitespace between tags.
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
                
            final String name = node.getNodeName();
            
            // A repeated name overwrites the earlier value: two outcome children with texts "a"
            // then "b" leave outcome as "b".
            if (name.equals("outcome"))
            {
                outcome = XmlUtil.getNullifiedAndTrimmedNodeText(node);
            }
            else
            if (name.equals("sequential"))
            {
                sequential = XmlUtil.getNullifiedAndTrimmedNodeText(node); 
            }
            else
            if (name.equals("skip"))
            {
                skip = XmlUtil.getNullifiedAndTrimmedNodeText(node);
            }
            else
            if (name.equals("ignore"))
            {
                ignored = XmlUtil.getNullifiedAndTrimmedNodeText(node);
            }
        }

        // A setting with no matching child stays null in the built stop.
        final TrainStopXmlImpl.Builder builder =
            new TrainStopXmlImpl.Builder().outcome(outcome).sequential(sequential).skip(skip).ignored(ignored);
        builder.uiInfo(uiInfo).parsingContext(pc);
        // Only mutable contexts keep the element that the setters below edit.
        if (pc.isMutable())
        {
          builder.node(trainStopNode);
        }
        return builder.build();
    }

    /**
     * Creates and returns a train stop node.
     */
    protected static Node createTrainStopNode(final ParsingContext pc,
                                              final Document document)
    {
        // The new element has no children; settings are added through the setters, which write by
        // child name.
        return XmlUtil.createNode(document, "train-stop");
    }

    /**
     * Each setter returns the success flag from setNodeValue for the child with the matching name.
     */
    public boolean setOutcome(final String outcome)
    {
        return setNodeValue("outcome", outcome);
    }

    public boolean setSequential(final String sequential)
    {
        return setNodeValue("sequential", sequential);
    }
    
    public boolean setSkip(final String skip)
    {
        return setNodeValue("skip", skip);
    }
    
    public boolean setIgnore(final String ignore)
    {
        return setNodeValue("ignore", ignore);
    }
    
    /**
     * Checks run in a fixed order and stop at the first mismatch; the two-argument equals is the
     * inherited helper.
     */
    boolean equivalent(final TrainStopXmlImpl other)
    {
        if (this == other)
        {
            return true;
        }
        if (other == null)
        {
            return false;
        }
        return equals(mOutcome, other.mOutcome) &&
               equals(mSkip, other.mSkip) &&
               equals(mSequential, other.mSequential) &&
               equals(mIgnored, other.mIgnored) &&
               super.equivalent(other);
    }
    
    /**
     * build creates a new instance on each call and init copies the collected values into it, so
     * one builder can produce several stops with the same settings.
     */
    public static class Builder extends UIInfoXmlImpl.Builder
    {
        private String mOutcome;
        private String mSequential;
        private String mSkip;
        private String mIgnored;
        
        public TrainStopXmlImpl.Builder outcome(String outcome)
        {
            mOutcome = outcome;
            return this;
        }
    
        public TrainStopXmlImpl.Builder sequential(String sequential)
        {
            mSequential = sequential;
            return this;
        }
    
        public TrainStopXmlImpl.Builder skip(String skip)
        {
            mSkip = skip;
            return this;
        }
    
        public TrainStopXmlImpl.Builder ignored(String ignored)
        {
            mIgnored = ignored;
            return this;
        }
    
        /**
         * {@inheritDoc}
         */
        @Override
        public TrainStopXmlImpl build()
        {
            TrainStopXmlImpl built = new TrainStopXmlImpl();
            init(built);
            return built;
        }
    
        protected void init(TrainStopXmlImpl built)
        {
            // super.init fills the inherited ui-info and context before the four settings are
            // copied.
            super.init(built);
            built.mOutcome = mOutcome;
            built.mSequential = mSequential;
            built.mSkip = mSkip;
            built.mIgnored = mIgnored;
        }
    }
}
