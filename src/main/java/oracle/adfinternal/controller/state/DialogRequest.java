package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 *  Utility class which represents a pending request to show a taskFlow in a dialog.  This information is
 *  serialized, so all input parameters must be serializable.
 */
public class DialogRequest
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private ActivityId     mTaskFlowCallId  = null;
  private TaskFlowId     mTaskFlowId      = null;
  private Map<String, Object>     mInputValues     = null;
  private DCFrame        mParentDCFrame   = null;

  /**
   *  Constructor
   *  @param taskFlowCallId ActivityId of the taskFlow call
   *  @param taskFlowId the ID of the taskFlow which is being called
   *  @param inputValues the parameters of the called taskFlow
   *  @param dcFrame the DC frame which is active when the above taskFlow call was initiated
   */ 
  public DialogRequest(
    ActivityId taskFlowCallId,
    TaskFlowId taskFlowId,
    Map<String, Object>     inputValues,
    DCFrame    dcFrame)
  {
    mTaskFlowCallId = taskFlowCallId;
    mTaskFlowId = taskFlowId;
    mInputValues = inputValues;
    mParentDCFrame = dcFrame;
    Utils.checkInputParametersAreSerializable(mInputValues);
  }

  /**
   *  Returns the ActivityId of the taskFlow call
   *  @return ActivityId
   */
  public ActivityId getTaskFlowCallId()
  {
    return mTaskFlowCallId;
  }

  /**
   *  Returns the parameters of the called taskFlow
   *  @return parameters
   */
  public Map<String, Object> getInputValues()
  {
    return mInputValues;
  }

  /**
   *  Returns the ID of the taskFlow being called
   *  @return taskFlow ID
   */
  public TaskFlowId getTaskFlowId()
  {
    return mTaskFlowId;
  }

  /**
   *  Returns the DCFrame which is active when the call was made
   *  @return DCFrame
   */
  public DCFrame getParentDCFrame()
  {
    return mParentDCFrame;
  }
}
