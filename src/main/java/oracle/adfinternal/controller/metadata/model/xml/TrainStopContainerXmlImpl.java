/*
 * Holds the optional train stop of an activity and edits the activity's XML to match. setTrainStop
 * removes, replaces or inserts the stop's node under the activity node. A nested Builder sets the
 * field when an instance is built, and equivalent compares two containers by their stops.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TrainStop;
import oracle.adf.controller.metadata.model.TrainStopContainer;

/**
 * Implementation of {@link TrainStopContainer}
 */
@SuppressWarnings("serial")
public class TrainStopContainerXmlImpl extends ActivityXmlImpl implements TrainStopContainer
{
    /**
     * Null when the activity has no train stop.
     */
    private TrainStop mTrainStop;

    protected TrainStopContainerXmlImpl()
    {
    }

    protected TrainStopContainerXmlImpl(TrainStopContainerXmlImpl container)
    {
        super(container);
        // The copy shares the same TrainStop object rather than cloning it.
        mTrainStop = container.mTrainStop;
    }

    @Override
    public TrainStop getTrainStop()
    {
        return mTrainStop;
    }

    public boolean setTrainStop(TrainStop trainStop)
    {
        if (!checkModificationAllowed())
        {
            return false;
        }

        final ParsingContext pc = getParsingContext();
        // A null argument means the existing stop's node should be taken out of the activity node.
        if (trainStop == null)
        {
            // If the train stop already exists, then remove it. Otherwise,
            // nothing to do. Return false.
            if (mTrainStop != null)
            {
                return XmlUtil.removeNode(getNode(), mTrainStop.getNode());
            }
            
            return false;
        }
        
        // An existing stop is swapped in place, so only one stop node sits under the activity.
        if (mTrainStop != null)
        {
            return XmlUtil.replaceNode(getNode(),
                                       mTrainStop.getNode(),
                                       trainStop.getNode());
        }
            
        return XmlUtil.insertNode(pc, getNode(), trainStop.getNode());
    }

    boolean equivalent(final TrainStopContainerXmlImpl other)
    {
        if (this == other)
        {
            return true;
        }
        if (other == null)
        {
            return false;
        }

        // Both stops null counts as equivalent. The casts assume each stop is a TrainStopXmlImpl.
        return (mTrainStop != null) ? ((TrainStopXmlImpl)mTrainStop).equivalent(
                (TrainStopXmlImpl)other.mTrainStop) : (other.mTrainStop == null);
    }
    
    // Builder implementation for the TrainStopContainer interface.
    protected static class Builder extends ActivityXmlImpl.Builder
    {
        private TrainStop mTrainStop;

        public Builder()
        {
        }

        public TrainStopContainerXmlImpl.Builder trainStop(TrainStop trainStop)
        {
            mTrainStop = trainStop;
            return this;
        }

        protected void init(TrainStopContainerXmlImpl built)
        {
            super.init(built);
            // Runs after super.init so the base activity state is set first.
            built.mTrainStop = mTrainStop;
        }
    }
}
