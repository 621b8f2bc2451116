package oracle.adfinternal.controller.rtfquery;

import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.rc.TaskFlowDescriptor;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler used to parse task-flow-registry.xml files and 
 * collect all remote task flow descriptors found.
 */
class TaskFlowRegistrySAXHandler extends DefaultHandler
{
  private Map<TaskFlowId, TaskFlowDescriptor> mRemoteFlowDescriptors;
  private boolean mCurrentFlowIsRemote;
  private String mTaskFlowPath;
  private String mTaskFlowId;
  private String mTaskFlowDisplayName;
  private String mTaskFlowDescription;
  private String mTaskFlowType;
  private boolean mUsesPageFragments;
  private boolean mLibraryInternal;
  private boolean mTrain;
  private Map<String, String> mInputParameters;
  
  TaskFlowRegistrySAXHandler()
  {
    super();
    mRemoteFlowDescriptors = new HashMap<TaskFlowId, TaskFlowDescriptor>();
    mInputParameters = new HashMap<String, String>();
    mCurrentFlowIsRemote = false;
  }
  

  /**
   * Gets the remote task flow descriptors extracted from the
   * task-flow-registry.xml file(s) parsed.
   * @return a map of remote task flow descriptors
   */
  Map<TaskFlowId, TaskFlowDescriptor> getRemoteFlowDescriptors()
  {
    return mRemoteFlowDescriptors;
  }

  @Override
  public void startElement(String uri, String localName,
                           String qName, Attributes attributes)
    throws SAXException
  {
    if ((qName != null) && (qName.equals("task-flow-descriptor")))
    {
      // Match on all task flow descriptors that are remote invocable and 
      // capture all attribute values.
      String remoteInvocableString = 
          attributes.getValue("remote-invocable");
      if ((remoteInvocableString != null) && 
          (Boolean.valueOf(remoteInvocableString))) 
      {      
        mCurrentFlowIsRemote = true;
        
        // Get descriptor attributes
        mTaskFlowPath = attributes.getValue("path");
        mTaskFlowId = attributes.getValue("id");
        mTaskFlowType = attributes.getValue("type");
        mTaskFlowDisplayName = attributes.getValue("display-name");
        mTaskFlowDescription = attributes.getValue("description");
        String usesPageFragments = attributes.getValue("uses-page-fragments");
        mUsesPageFragments = 
          (usesPageFragments != null) && 
          (Boolean.valueOf(usesPageFragments));
        String train = attributes.getValue("train");
        mTrain = (train != null) && (Boolean.valueOf(train));
        String libInternal = attributes.getValue("library-internal");
        mLibraryInternal = 
          (libInternal != null) && (Boolean.valueOf(libInternal));
      }
    }
    else if ((qName != null) && (qName.equals("input-parameter")))
    {
      // Get the task flow input parameter name and value
      String inputParameterName = attributes.getValue("name");
      String inputParameterValue = attributes.getValue("value");

      // Add this input parameter to the input parameter map.
      if (mInputParameters == null)
      {
        mInputParameters = new HashMap<String, String>();
      }
      mInputParameters.put(inputParameterName, inputParameterValue);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    if ((qName != null) && (qName.equals("task-flow-descriptor")))
    {      
      if (mCurrentFlowIsRemote)
      {
        // Create a new remote task flow descriptor and add it to the collection
        TaskFlowDescriptor descriptor =
          new TaskFlowDescriptor.Builder().taskFlowPath(mTaskFlowPath)
            .taskFlowId(mTaskFlowId).taskFlowDisplayName(mTaskFlowDisplayName)
            .taskFlowDescription(mTaskFlowDescription).taskFlowType(mTaskFlowType)
            .usesPageFragments(mUsesPageFragments).libraryInternal(mLibraryInternal)
            .remoteInvocable(true).train(mTrain).inputParameters(mInputParameters)
            .build();
        TaskFlowId taskFlowId = new TaskFlowId(mTaskFlowPath, mTaskFlowId);
        mRemoteFlowDescriptors.put(taskFlowId, descriptor);
        
        // Reset descriptor state.
        mCurrentFlowIsRemote = false;
        mTaskFlowPath = null;
        mTaskFlowId = null;
        mTaskFlowDisplayName = null;
        mTaskFlowDescription = null;
        mTaskFlowType = null;
        mUsesPageFragments = false;
        mLibraryInternal = false;
        mTrain = false;
      }
      mInputParameters = null;
    }
  }
}
