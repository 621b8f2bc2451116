package oracle.adfinternal.controller.state;

import java.io.Serializable;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adfinternal.controller.util.model.DCFrame;
import oracle.adfinternal.controller.util.model.TaskFlowSavepoint;

/**
 *  One running task flow on a view port's page flow stack.  A null task flow id stands for
 *  the unbounded task flow (adfc-config).  The entry holds the task flow's page flow scopes,
 *  its data control frame and the transaction or save point the call started.
 */
public class PageFlowStackEntry
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final TaskFlowId         mTaskFlowId;
  private final ActivityId         mTaskFlowCallActivityId;
  private final ActivityId         mCallingViewActivity;
  private final boolean            mRemoteTaskFlowCall;
  private final String             mReturnUrl;
  private final String             mInstanceToken;
  private final PageFlowScopeStack mPageFlowScopeStack;

  private boolean           mViewReached = false;
  private TaskFlowStatus    mTaskFlowStatus = TaskFlowStatus.ACTIVE;
  private DCFrame           mDCFrame;
  private boolean           mDCFrameCreated = false;
  private boolean           mTransactionStarted = false;
  private TaskFlowSavepoint mSavepoint;

  PageFlowStackEntry(
    AdfcContext         adfcContext,
    ViewPortContextImpl viewPort,
    TokenGenerator      tokenGenerator,
    TaskFlowId          taskFlowId,
    ActivityId          taskFlowCallActivityId,
    ActivityId          callingViewActivity,
    boolean             remoteTaskFlowCall,
    String              returnUrl)
  {
    mTaskFlowId = taskFlowId;
    mTaskFlowCallActivityId = taskFlowCallActivityId;
    mCallingViewActivity = callingViewActivity;
    mRemoteTaskFlowCall = remoteTaskFlowCall;
    mReturnUrl = returnUrl;
    mInstanceToken = tokenGenerator.getNext();
    // the scope stack reads the fields above
    mPageFlowScopeStack = new PageFlowScopeStack(adfcContext, viewPort, this, tokenGenerator);
  }

  /**
   *  Returns the id of the task flow, or null for the unbounded task flow.
   *  @return task flow id
   */
  public TaskFlowId getTaskFlowDefinitionId()
  {
    return mTaskFlowId;
  }

  /**
   *  Returns the task flow call activity that started this task flow, or null.
   *  @return activity id
   */
  public ActivityId getTaskFlowCallActivityId()
  {
    return mTaskFlowCallActivityId;
  }

  /**
   *  Returns the view activity the view port showed when this task flow was called, or null.
   *  @return activity id
   */
  public ActivityId getCallingViewActivity()
  {
    return mCallingViewActivity;
  }

  /**
   *  Returns true for the unbounded task flow.
   *  @return true if this is the unbounded task flow
   */
  public boolean isAdfPageFlow()
  {
    return mTaskFlowId == null;
  }

  /**
   *  Returns true if a view activity was reached in this task flow.
   *  @return view reached
   */
  public boolean isViewReached()
  {
    return mViewReached;
  }

  void setViewReached(
    boolean viewReached)
  {
    mViewReached = viewReached;
  }

  /**
   *  Returns the token that identifies this task flow instance.
   *  @return instance token
   */
  public String getInstanceToken()
  {
    return mInstanceToken;
  }

  /**
   *  Returns the data control frame of this task flow.
   *  @return frame
   */
  public DCFrame getDCFrame()
  {
    return mDCFrame;
  }

  /**
   *  Sets the data control frame of this task flow.
   *  @param frame the frame
   */
  public void setDCFrame(
    DCFrame frame)
  {
    mDCFrame = frame;
  }

  /**
   *  Returns true if the frame was created for this task flow (and so is released with it).
   *  @return frame created
   */
  public boolean isDCFrameCreated()
  {
    return mDCFrameCreated;
  }

  /**
   *  Records whether the frame was created for this task flow.
   *  @param created true if the frame was created for this task flow
   */
  public void setDCFrameCreated(
    boolean created)
  {
    mDCFrameCreated = created;
  }

  /**
   *  Returns true if the call of this task flow started a transaction.
   *  @return transaction started
   */
  public boolean isTransactionStarted()
  {
    return mTransactionStarted;
  }

  /**
   *  Records whether the call of this task flow started a transaction.
   *  @param started true if a transaction was started
   */
  public void setTransactionStarted(
    boolean started)
  {
    mTransactionStarted = started;
  }

  /**
   *  Returns the model save point taken when this task flow was called, or null.
   *  @return savepoint
   */
  public TaskFlowSavepoint getSavepoint()
  {
    return mSavepoint;
  }

  /**
   *  Sets the model save point taken when this task flow was called.
   *  @param savepoint the save point
   */
  public void setSavepoint(
    TaskFlowSavepoint savepoint)
  {
    mSavepoint = savepoint;
  }

  /**
   *  Returns the URL to redirect to when this task flow, invoked by URL, returns; or null.
   *  @return return URL
   */
  public String getReturnUrl()
  {
    return mReturnUrl;
  }

  /**
   *  Returns true if this entry stands for a call of a task flow in a remote application.
   *  @return remote task flow call
   */
  public boolean isRemoteTaskFlowCall()
  {
    return mRemoteTaskFlowCall;
  }

  /**
   *  Returns the stack of page flow scopes of this task flow.
   *  @return scope stack
   */
  public PageFlowScopeStack getPageFlowScopeStack()
  {
    return mPageFlowScopeStack;
  }

  /**
   *  Returns the current page flow scope of this task flow.
   *  @param adfcContext the ADFc context
   *  @return page flow scope
   */
  public PageFlowScope getPageFlowScope(
    AdfcContext adfcContext)
  {
    return mPageFlowScopeStack.peek(adfcContext);
  }

  /**
   *  Sets the status of this task flow instance.
   *  @param status the status
   */
  public void setTaskFlowStatus(
    TaskFlowStatus status)
  {
    mTaskFlowStatus = status;
  }

  TaskFlowStatus getTaskFlowStatus()
  {
    return mTaskFlowStatus;
  }
}
