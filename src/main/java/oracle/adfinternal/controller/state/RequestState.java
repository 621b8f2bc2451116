package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSessionBindingEvent;

import oracle.adf.controller.internal.PreNavigateEvent;
import oracle.adf.controller.internal.PreNavigateListener;
import oracle.adf.controller.internal.binding.RegionUtils;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Bookmark;
import oracle.adfinternal.controller.util.ControllerSessionBindingListener;
import oracle.adfinternal.controller.util.JsfInterface;

/**
 *  Contains all request state.
 *
 *  This class should only be used by the ADF Controller runtime framework and
 *  internal classes.
 */
public class RequestState implements ControllerSessionBindingListener, Serializable {

  /**
   * Changing this value makes previously serialized instances fail to deserialize with
   * InvalidClassException.
   */
  private static final long serialVersionUID = 3L;

  // The StateInstance object for the current state
  private StateInstance mCurrentStateInstance;

  // The current ViewPortContext instance
  private ViewPortContextImpl mCurrentViewPortContext;

  // The current RootViewPortContext instance
  private RootViewPortContextImpl mCurrentRootViewPortContext;

  // The current viewId from the current request
  private String mSubmittedViewId;

  // The current ActivityId from the current request
  private ActivityId mSubmittedActivityId;

  // The current ViewPortId from the current request
  private String mSubmittedViewPortId;

  // The current StateId from the current request
  private String mSubmittedStateId;

  // Flags whether the current state was synchronized according to
  // the submitted state token (part 1 and part 2).
  private boolean mStateSynchronizedPart1 = false;
  /**
   * Both parts start false and are set separately, so code checking full synchronization must test
   * both flags.
   */
  private boolean mStateSynchronizedPart2 = false;
  
  // Whether the state associated with the submitted state token could no longer be obtained.
  private boolean mStateTokenInvalid = false;

  // whether the current request is the initial redirect request.
  private boolean mInitialRequest = false;

  // Set to true once the initial redirect has been sent to the client
  private boolean mInitialRedirectIssued = false;
  //keeps track if the initial redirect was queued but has not been issued
  private boolean mInitialRedirectOutstanding = false;

  // If we launch a dialog within the same window 
  // the viewport id we keep track of whose region launched it
  private String mSameWindowDialogLaunchViewPortId = null;

  // The current activityId from the current request
  private ActivityId mCurrentActivityId;

  // Specifies whether the current request arrived when a task flow 
  // URL was accessed directly from an web browser client
  private boolean mTaskFlowUrlRequest = false;

  // If the page flow scope is ready to be used or not
  private boolean mPageFlowScopeReady = false;

  // The number of the current web request
  private long mRequestNumber;

  // The activity id that was passed through an earlier redirect,
  // and the next request needs to continue navigation at
  private ActivityId mQueuedRedirectViewActivity = null;

  // boolean flag indicating whether we got a request to do a bookmark re-direct
  private boolean mBookmarkRequested = false;

  // A BookmarkRedirectRequest that is positioned as a queued happening for the subsequent 
  // request that should be performed after doing all required ViewPort setup
  private transient BookmarkRedirectRequest mBookmarkRedirectRequest = null;

  //Keeps track of the Bookmark being dereferenced on the current request.
  private transient Bookmark mBookmarkDereference = null;

  // if a normal redirect was queued, but not yet issued
  private boolean mNormalRedirectOutstanding = false;
  
  // if a bookmark redirect was queued, but not yet issued
  private boolean mBookmarkRedirectOutstanding = false;

  // The dialog view activity that was requested to be opened.
  private ActivityId mRequestedDialogViewActivityId = null;

  //keeps track whether we are processing a submit from a dialog window we opened earlier
  private boolean mSubmittedFromDialogWindow = false;
  
  // Flag to avoid opening the same window (for popup cases) twice
  private boolean mNewWindowOpened   = false;
  
  // Flag to avoid opening the same window (for popup cases) twice
  private boolean mNewDialogWindowOpened   = false;

  // Flag to avoid invoking detectChanges API twice on the same request
  private boolean mDetectChangesAPICalled = false;

  // Flag to tell whether the detectChanges API was called on the last request
  private boolean mDetectChangesAPICalledOnLastRequest = false;
  
  // Flag to indicate if the scopes are dirty.
  private boolean     mScopesDirty = false;

  //Flag to indicate whether we are inside the JSF Invoke Application phase.
  private  boolean mInvokeApplicationPhase = false;
  
  //Flag to indicate whether JSF renderResponse phase is actively going on.
  private boolean mRenderResponsePhase = false;

  //Flag to indicate that we have completed the invoke application phase on this request
  private boolean mInvokeApplicationPhaseCompleted = false;

  //Flag: set to true to indicate we wish to hide binding events, which also keeps
  //valueUnbound from marking the session as invalidated
  private boolean mIgnoreBindingEvents = false;

  //servlet path that was used to invoke request.
  private String mServletPath = null;

  // the root view port context associated with the state locked by the request
  private RootViewPortContextImpl mLockedViewPort = null;

  //request has a failed a lock acquire from the state factory
  private boolean mRequestLockFailed = false;

  //request has finalized its work so it cannot proceed any further
  private boolean mRequestFinalized = false;

  //the save point Id associated with the given request
  private String mSavePointId;

  //This keeps track of whether URLs need to be encoded
  private boolean mEncodeRequired = false;

  // Holds all the listeners for pre-navigation
  private transient Set<PreNavigateListener> mPreNavigateListeners;

  // Flag to indicate if the PreNavigate event is published
  private boolean mIsPreNavigateEventPublished = false;

  // Flag to indicate if the request directly targeted a @remote producer view.
  private boolean mRemoteProducerRequest = false;

  //The session ID at the time this request state was created, used to check
  //whether the session changed during the request.
  private String mOriginalSessionID = null;
   
  
  /**
   *  Constructs a new RequestState object for the request.
   */
  public RequestState(long requestNumber, String sessionKey) {
    super();
    mRequestNumber = requestNumber;
    // mSessionKey is declared further down with an "= null" initializer. Field initializers run
    // before the constructor body, so this assignment is the value that remains.
    mSessionKey = sessionKey;
    // Captured once at construction so it can later be compared with the current session id to
    // tell whether the session changed during the request.
    mOriginalSessionID  = JsfInterface.getInstance().getSessionID();
  }

  /**
   *  Sets the current StateInstance for the request.
   */
  void setCurrentStateInstance(StateInstance stateInstance) {
    // Package-private; callers outside this package go through setCurrentViewPortContext, which
    // keeps this value matched to the viewport.
    mCurrentStateInstance = stateInstance;
  }

  /**
   *  Get the current StateInstance for the request. This method will not create a
   *  new state instance, only return the current instance associated with the 
   *  request's viewport.
   *
   *  @return the current state instance for the request.
   */
  public StateInstance getCurrentStateInstance() {
    return mCurrentStateInstance;
  }

  /**
   *  Sets the current ViewPortContext instance for the current request.  This value
   *  indicates the ViewPort whose code is currently being executed - not necessarily the ViewPort
   *  that submitted the current request.
   */
  void setCurrentViewPortContext(AdfcContext adfcContext, ViewPortContextImpl viewPortContext) {
    mCurrentViewPortContext = viewPortContext;

    // A null viewport also clears the current state instance, so the two never point at different
    // viewports.
    if (mCurrentViewPortContext == null) {
      setCurrentStateInstance(null);
    } else {
      // The state instance is looked up from the new viewport before makeCurrent is called on it.
      // Both fields therefore refer to the new viewport by the time makeCurrent runs.
      setCurrentStateInstance(viewPortContext.getCurrentStateInstance(adfcContext));
      viewPortContext.makeCurrent(adfcContext);
    }
  }

  /**
   *  Gets the current ViewPortContext instance for the current request.
   */
  public ViewPortContextImpl getCurrentViewPortContext() {
    return mCurrentViewPortContext;
  }

  /**
   * Non public framework use only.  Set the RootViewPortContext instance for the current request.
   * @param rootViewPortContext
   */
  void setCurrentRootViewPortContext(RootViewPortContextImpl rootViewPortContext) {
    mCurrentRootViewPortContext = rootViewPortContext;
  }

  /**
   * Get the RootViewPortContext instance associated with the current request
   */
  public RootViewPortContextImpl getCurrentRootViewPortContext() {
    return mCurrentRootViewPortContext;
  }

  /**
   *  Stores a pointer to the currently processing viewId.
   *  @param viewId the ViewId currently being processed.
   */
  void setSubmittedViewId(String viewId) {
    mSubmittedViewId = viewId;
  }

  /**
   *  Gets the current viewId being processed.  See setSubmittedViewId notes.
   *  @return the current viewId being processed.  
   */
  public String getSubmittedViewId() {
    return mSubmittedViewId;
  }

  /**
   * sets the activity ID for the submitted activity
   * @param activityId
   */
  void setSubmittedActivityId(ActivityId activityId) {
    mSubmittedActivityId = activityId;
  }

  /**
   * Gets activity ID for the submitted event.
   * @return activity ID for the submitted event.
   */
  public ActivityId getSubmittedActivityId() {
    return mSubmittedActivityId;
  }

  /**
   * Sets the flag to indicate if we got a request to do a bookmark re-direct
   * @param bookmarkRequested
   */
  public void setBookmarkRequested(boolean bookmarkRequested) {
    mBookmarkRequested = bookmarkRequested;
  }

  /**
   *Gets the flag to indicate whether we got a request to do a bookmark re-direct
   * @return true if a bookmark re-direct was requested
   */
  public boolean isBookmarkRequested() {
    return mBookmarkRequested;
  }

  /**
   * Sets the flag indicating whether the current state was synchronized according 
   * to the submitted state token part 1.
   * @param stateSynchronized
   */
  public void setStateSynchronizedPart1(boolean stateSynchronized) {
    mStateSynchronizedPart1 = stateSynchronized;
  }

  /**
   * Gets the flag indicating whether the current state was synchronized according to
   * the submitted StateToken part 1.
   * @return true if the current state was synchronized according to
   * the submitted StateToken part 1
   */
  public boolean isStateSynchronizedPart1() {
    return mStateSynchronizedPart1;
  }

  /**
   *
   * Sets the current activity ID.
   * @param activityId
   */
  public void setCurrentActivity(ActivityId activityId) {
    mCurrentActivityId = activityId;
  }

  /**
   * Gets the current activity ID
   * @return activity ID associated with the current request.
   */
  public ActivityId getCurrentActivity() {
    return mCurrentActivityId;
  }

  /**
   *  Sets the boolean flag indicating this is the first request from the client.
   *  @param initialRequest boolean flag indicating whether this is the first request from the client.
   */
  public void setInitialRequest(boolean initialRequest) {
    mInitialRequest = initialRequest;
  }

  /**
   *
   * @return true if we are currently servicing the first request from the client.
   */
  public boolean isInitialRequest() {
    return mInitialRequest;
  }

  /**
   * If we launch a dialog window within the current window 
   * the viewport id we keep track of whose region launched it.
   * @param viewPortId
   */
  public void setSameWindowDialogLaunchingViewPortId(String viewPortId) {
    mSameWindowDialogLaunchViewPortId = viewPortId;
  } 

  /**
   * If we launch a dialog window within the current window 
   * the viewport id we keep track of whose region launched it.
   */
  public String getSameWindowDialogLaunchViewPortId() {
    return mSameWindowDialogLaunchViewPortId;
  }


  /**
   * Sets the flag indicating whether the current request arrived when 
   * a task flow URL was accessed directly from an web browser client
   * @param taskFlowUrlRequest
   */
  public void setTaskFlowUrlRequest(boolean taskFlowUrlRequest) {
    mTaskFlowUrlRequest = taskFlowUrlRequest;
  }

  /**
   * Gets the flag indicating whether the current request arrived when 
   * a task flow URL was accessed directly from an web browser client
   * @return true if the current request arrived when 
   * a task flow URL was accessed directly from an web browser client
   */
  public boolean isTaskFlowUrlRequest() {
    return mTaskFlowUrlRequest;
  }

  /**
   * sets the flag indicating whether the current state was synchronized according to the submitted StateToken
   * part 2.
   * 
   * @param stateSynchronizedPart2 value indicating whether the state was synchronized or not
   */
  public void setStateSynchronizedPart2(boolean stateSynchronizedPart2) {
    mStateSynchronizedPart2 = stateSynchronizedPart2;
  }

  /**
   * Gets the flag indicating whether the current state was synchronized according to the submitted StateToken
   * part 2.
   * @return true if the state is synchronized, false otherwise
   */
  public boolean isStateSynchronizedPart2() {
    return mStateSynchronizedPart2;
  }

  /**
   * sets a boolean indicating whether we could not get the state currently associated with
   * the state token that was submitted.
   * 
   * @param stateTokenInvalid value indicating whether the state token is invalid
   */
  public void setStateTokenInvalid(boolean stateTokenInvalid) {
    mStateTokenInvalid = stateTokenInvalid;
  }

  /**
   * obtain a boolean indicating whether we could not get the state currently associated with
   * the state token that was submitted.
   * 
   * @return value whether the state token was invalid.
   */
  public boolean isStateTokenInvalid() {
    return mStateTokenInvalid;
  }



  /**
   * Sets the flag for whether the page flow scope is ready to be used
   * @param pageFlowScopeReady
   */
  public void setPageFlowScopeReady(boolean pageFlowScopeReady) {
    mPageFlowScopeReady = pageFlowScopeReady;
  }

  /**
   * Gets the flag for whether the page flow scope is ready to be used
   * @return true if the page flow scope is ready to be used
   */
  public boolean isPageFlowScopeReady() {
    return mPageFlowScopeReady;
  }

  /**
   * Gets the request number
   * @return the request number
   */
  public long getRequestNumber() {
    return mRequestNumber;
  }

  /**
   *  Sets the request number
   *  @param requestNumber request number to be re-set
   */
  void setRequestNumber(long requestNumber) {
    // Package-private so that only classes in this package can renumber a request after
    // construction.
    mRequestNumber = requestNumber;
  }

  /**
   * @param queuedRedirectViewActivity
   */
  public void setQueuedRedirectViewActivity(ActivityId queuedRedirectViewActivity) {
    // Null means no redirect target is queued for the next request.
    this.mQueuedRedirectViewActivity = queuedRedirectViewActivity;
  }

  /**
   * The activity id that was passed through an earlier redirect
   * and the next request needs to continue navigation at
   */
  public ActivityId getQueuedRedirectViewActivity() {
    return mQueuedRedirectViewActivity;
  }

  /**
   * Sets the BookmarkRedirectRequest that is positioned as a queued happening for
   * the subsequent request that should be performed after doing all required ViewPort setup
   * @param bookmarkRedirectRequest
   */
  public void setBookmarkRedirectRequest(BookmarkRedirectRequest bookmarkRedirectRequest) {
    // The field is transient, so a queued bookmark redirect is lost if this object is serialized
    // before the next request reads it.
    mBookmarkRedirectRequest = bookmarkRedirectRequest;
  }

  /**
   * Gets the BookmarkRedirectRequest that is positioned as a queued happening for
   * the subsequent request that should be performed after doing all required ViewPort setup
   * @return the BookmarkRedirectRequest that is positioned as a queued happening for
   * the subsequent request that should be performed after doing all required ViewPort setup.
   */
  public BookmarkRedirectRequest getBookmarkRedirectRequest() {
    // The field is transient, so this returns null after the object has been serialized and
    // restored, even if a request had been set.
    return mBookmarkRedirectRequest;
  }

  /**
   * Sets whether an initial redirect was queued, but not yet issued
   * @param initialRedirectOutstanding
   */
  public void setInitialRedirectOutstanding(boolean initialRedirectOutstanding) {
    this.mInitialRedirectOutstanding = initialRedirectOutstanding;
  }

  /**
   * Gets whether an initial redirect was queued, but not yet issued
   * @return initial redirect state.
   */
  public boolean isInitialRedirectOutstanding() {
    return mInitialRedirectOutstanding;
  }

  /**
   * Sets whether a bookmark redirect was queued, but not yet issued
   * @param bookmarkRedirectOutstanding
   */
  public void setBookmarkRedirectOutstanding(boolean bookmarkRedirectOutstanding) {
    this.mBookmarkRedirectOutstanding = bookmarkRedirectOutstanding;
  }

  /**
   * Gets whether a bookmark redirect was queued, but not yet issued
   * @return boolean flag indicating whether a bookmark redirect was queued, but not yet issued
   */
  public boolean isBookmarkRedirectOutstanding() {
    return mBookmarkRedirectOutstanding;
  }

  /**
   * Sets whether a redirect was queued, but not yet issued
   * @param normalRedirectOutstanding
   */
  public void setNormalRedirectOutstanding(boolean normalRedirectOutstanding) {
    this.mNormalRedirectOutstanding = normalRedirectOutstanding;
  }

  /**
   * Gets whether a redirect was queued, but not yet issued
   */
  public boolean isNormalRedirectOutstanding() {
    return mNormalRedirectOutstanding;
  }

  /**
   * Sets the dialog view activity that was requested to be opened.
   * @param activityId the requested dialog activity Id
   */
  public void setRequestedDialogViewActivityId(ActivityId activityId) {
    mRequestedDialogViewActivityId = activityId;
  }

  /**
   * Gets the dialog view activity that was requested to be opened.
   * @return the requested dialog ActivityId
   */
  public ActivityId getRequestedDialogViewActivityId() {
    return mRequestedDialogViewActivityId;
  }

  /**
   * Indicates whether the current request was submitted from a dialog window
   * @param submittedFromDialogWindow
   */
  public void setSubmittedFromDialogWindow(boolean submittedFromDialogWindow) {
    mSubmittedFromDialogWindow = submittedFromDialogWindow;
  }

  /**
   * Indicates whether the current request was submitted from a dialog window
   * @return flag indicating whether the current request was submitted from a dialog window
   */
  public boolean isSubmittedFromDialogWindow() {
    return mSubmittedFromDialogWindow;
  }

  /**
   * Records the bookmark being dereferenced on the current request. The field is transient, so the
   * value does not survive serialization.
   */
  public void setBookmarkDereference(Bookmark bookmarkDereference) {
    this.mBookmarkDereference = bookmarkDereference;
  }

  /**
   * @return the bookmark that was being dereferenced on the current request (if any)
   */
  public Bookmark getBookmarkDereference() {
    // Null when no bookmark is being dereferenced, and also after a serialization round trip,
    // because the field is transient.
    return mBookmarkDereference;
  }

  /**
   *  Records the ViewPortId that submitted the current request.
   *  @param viewPortId the viewport ID associated with the request.
   */
  public void setSubmittedViewPortId(String viewPortId) {
    this.mSubmittedViewPortId = viewPortId;
  }

  /**
   * Gets the ViewPortId that submitted the current request.
   *  @return the viewport ID associated with the request.
   */
  public String getSubmittedViewPortId() {
    return mSubmittedViewPortId;
  }

  /**
   * Records whether the detectChanges API has been called on the current request.
   * 
   * @param called flag to see if API has been called or not
   */
  public void setDetectChangesAPICalled(boolean called) {
    mDetectChangesAPICalled = called;
  }

  /**
   * @return true if API has been called
   */
  public boolean wasDetectChangesAPICalled() {
    return mDetectChangesAPICalled;
  }

  /**
   * Records whether the detectChanges API was called on the last request.
   * 
   * @param called flag to see if API has been called or not
   */
  public void setDetectChangesAPICalledOnLastRequest(boolean called) {
    mDetectChangesAPICalledOnLastRequest = called;
  }

  /**
   * @return true if API has been called
   */
  public boolean wasDetectChangesAPICalledOnLastRequest() {
    return mDetectChangesAPICalledOnLastRequest;
  }


  /**
   * Gets the RequestState for the current request.
   * @return the RequestState for the current JSF request.
   */
  @Deprecated
  public static RequestState getInstance() {
    // Delegates to the current AdfcContext and returns whatever request state it holds.
    return AdfcContext.getCurrentInstance().getRequestState();
  }


  /**
   * Gets the RequestState for the specified request.
   * @return the RequestState for the specified JSF request.
   */
  @Deprecated
  public static RequestState getInstance(Map<String, Object> requestMap) {
    // Looks up the AdfcContext through the given request map rather than the current thread's
    // context.
    return AdfcContext.getCurrentInstance(requestMap).getRequestState();
  }

  /**
   * Sets the current stateId
   * @param stateId Unique  identifier of the current state instance.
   */
  public void setSubmittedStateId(String stateId) {
    mSubmittedStateId = stateId;
  }

  /**
   * Gets the current stateID string for this request
   * The stateID string represents the unique id of a instance of logical state scope 
   * for the current request.
   */
  public String getSubmittedStateId() {
    return mSubmittedStateId;
  }

  /**
   * Sets a flag indicating whether the current request opened a new dialog window.
   * @param newDialogWindowOpened
   */
  public void setNewDialogWindowOpened(boolean newDialogWindowOpened) {
    mNewDialogWindowOpened = newDialogWindowOpened;
  }  

  /**
   * Gets a flag indicating whether the current request opened a new dialog window.
   * @return flag indicating whether the current request opened a new dialog window.
   */
  public boolean isNewDialogWindowOpened() {
    return mNewDialogWindowOpened;
  }

  /**
   * Sets a boolean indicating whether the initial redirect has been issued
   * @param initialRedirectIssued
   */
  void setInitialRedirectIssued(boolean initialRedirectIssued) {
    mInitialRedirectIssued = initialRedirectIssued;
  }

  /**
   * Gets a boolean indicating whether the initial redirect has been issued
   * @return  flag indicating whether the initial redirect has been issued
   */
  public boolean isInitialRedirectIssued() {
    return mInitialRedirectIssued;
  }

  /**
   * Sets a flag indicating whether the current request caused a new
   * browser  window to be opened.
   * @param newWindowOpened
   */
  public void setNewWindowOpened(boolean newWindowOpened) {
    mNewWindowOpened = newWindowOpened;
  }

  /**
   * Gets a flag indicating whether the current request caused a new
   * browser  window to be opened.
   * @return flag indicating whether the current request caused a new
   * browser  window to be opened.
   */
  public boolean isNewWindowOpened() {
    return mNewWindowOpened;
  }
  
  /**
   * Sets a flag indicating whether any of the scoped objects have been modified.
   * @param scopesDirty indicator that any scopes have been modified.
   */
  public void setScopesDirty(boolean scopesDirty) {
    mScopesDirty = scopesDirty;
  }

  /**
   * Gets a flag indicating whether or not any of the scoped objects have been modified.
   * @return true if any of the scoped data has been modified.
   */
  public boolean isScopesDirty() {
    return mScopesDirty;
  }

  /**
   * To be called with true when we are inside the JSF Invoke Application phase.
   * @param value true if we are inside JSF Invoke Application phase
   */
  public void setInvokeApplicationPhase(boolean value) {
    mInvokeApplicationPhase = value;
  }

  /**
   * Gets an indicator that returns true if we are inside 
   * the JSF Invoke Application phase.
   * @return an indicator that returns true if we are inside 
   * the JSF Invoke Application phase.
   */
  public boolean isInvokeApplicationPhase() {
    return mInvokeApplicationPhase;
  }

  /**
   * Sets to true when we are in the JSF render response phase
   * @param value
   */
  public void setRenderResponsePhase(boolean value) {
    mRenderResponsePhase = value;
  }

  /**
   * Gets an indicator that returns true if JSF renderResponse phase is engaged
   * @return an indicator that returns true if JSF renderResponse phase is engaged.
   */
  public boolean isRenderResponsePhase() {
    return mRenderResponsePhase;
  }

  /**
   * Hook to indicate whether we wish to hide binding events.
   * @param ignore whether any pending binding events should be ignored for notification purposes.
   */
  @Override
  public void ignoreBindingEvents(boolean ignore) {
    // When true, valueUnbound leaves the session-invalidated flag unchanged, even for this
    // object's own session key.
    mIgnoreBindingEvents = ignore;
  }

  /*
   * Triggered when the session variable that represents the RequestState is bound to the session
   */
  public void valueBound(HttpSessionBindingEvent sessionBindingEvent) {
  }

  /*
   * Triggered when the session variable that represents the RequestState is unbound from the session. 
   */
  public void valueUnbound(HttpSessionBindingEvent sessionBindingEvent) {
    // Only the unbinding of this object's own session key counts. A null key never matches,
    // because equals(null) is false. While binding events are being ignored, an unbind leaves the
    // flag untouched.
    if ((sessionBindingEvent.getName().equals(mSessionKey)) && !mIgnoreBindingEvents) {
      // No shown code ever sets this back to false, so once the session key is unbound the state
      // stays marked invalidated.
      mSessionInvalidated = true;
    }
  }

  // Records whether the session has been invalidated
  private boolean mSessionInvalidated = false;

  // Stores the session variable key used for the current RequestState
  private String mSessionKey = null;

  /**
  * Used to check if a session has been invalidated.
  */
  public boolean isSessionInvalidated() {
    return mSessionInvalidated;
  }

  /**
  *  Returns the session key associated with this RequestState
  */
  public String getSessionKey() {
    return mSessionKey;
  }
  
  // Records whether the current request completed the prepare render phase
  private boolean mPrepareRenderCompleted = false;

  /**
   * Indicates if prepare render phase has happened. 
   * @param prepareRenderCompleted
   */
  public void setPrepareRenderCompleted(boolean prepareRenderCompleted) {
    mPrepareRenderCompleted = prepareRenderCompleted;
  }

  /**
   * Indicates whether the prepare render phase has been completed.
   * @return true if the prepare render phase has been completed on the current request.
   */
  public boolean isPrepareRenderCompleted() {
    return mPrepareRenderCompleted;
  }

  /**
   * Sets the servlet path that invoked the current request.
   * @param servletPath
   */
  public void setServletPath(String servletPath) {
    this.mServletPath = servletPath;
  }

  /**
   * Gets the servlet path that invoked the current request.
   * @return the servlet path that invoked the current request.
   */
  public String getServletPath() {
    return mServletPath;
  }

  /**
   * Sets the viewport that is currently owning the lock.
   * 
   * @param lockedViewPort The viewport that owns the locked state
   */
  public void setLockedViewPort(RootViewPortContextImpl lockedViewPort) {
    this.mLockedViewPort = lockedViewPort;
  }

  /**
   * Get the locked view port for the request.
   * @return the viewport that is currently owning the lock.
   */
  public RootViewPortContextImpl getLockedViewPort() {
    return mLockedViewPort;
  }

  /**
   * Set to true upon completion of the invoke application phase
   * @param invokeApplicationPhaseCompleted
   */
  public void setInvokeApplicationPhaseCompleted(boolean invokeApplicationPhaseCompleted) {
    mInvokeApplicationPhaseCompleted = invokeApplicationPhaseCompleted;
  }

  /**
   * return value to indicate whether the invoke application phase has been completed or not.
   */
  public boolean isInvokeApplicationPhaseCompleted() {
    return mInvokeApplicationPhaseCompleted;
  }

  /**
   * Sets a value indicating that the meta-data has changed
   * @param value
   */
  public void setMetadataChangedDuringRequest(boolean value) {
    // The backing field is declared without an initializer and so starts as false until this is
    // called.
    mHasMetadataChanged = value;
  }

  /**
   * Adds a pre-navigation listener to this request state, to be later called when the
   * pre-navigation event is published. Note that if the pre-navigation event has been
   * published then the added listener will be ignored.
   * @param listener
   */
  public void addPreNavigateListener(PreNavigateListener listener) {
    // just ignore and return, we can't modify the list after the PreNavigate event has been published 
    if (mIsPreNavigateEventPublished) {
      return;
    }
    // Created lazily. The set is transient, so it is also null again after deserialization and is
    // rebuilt on the next add. Being a HashSet, adding a listener equal to one already present has
    // no effect.
    if (mPreNavigateListeners == null)
      mPreNavigateListeners = new HashSet<PreNavigateListener>();

    mPreNavigateListeners.add(listener);
  }

  /**
   * Removes an existing pre-navigate listener
   * @param listener
   */
  public void removePreNavigateListener(PreNavigateListener listener) {
    // Nothing has been registered yet, or the set was lost by serialization, so there is nothing
    // to remove.
    if (mPreNavigateListeners == null)
      return;

    mPreNavigateListeners.remove(listener);
  }

  /**
   * Clears the list of pre-navigate listener
   */
  public void clearPreNavigateListeners() {
    if (mPreNavigateListeners == null)
      return;

    // Only empties the set; it does not reset the published flag. Listeners added after
    // publication are still ignored.
    mPreNavigateListeners.clear();
  }

  /**
   * Publishes the PreNavigate event for this particular request state.
   */
  public void publishPreNavigateEvent() {

    // Returns without publishing when there are no listeners, or when the event was already
    // published for this request. An empty or absent set does not set the published flag, so
    // listeners added later can still be notified by a later call.
    if (mPreNavigateListeners == null || mPreNavigateListeners.size() == 0 || mIsPreNavigateEventPublished) {
      return;
    }

    boolean rendering = isRenderResponsePhase();
    
    // During render response the event is skipped, and the published flag stays false. A later
    // call outside that phase can therefore still publish it.
    if (rendering) {
      return;
    }
    // determine the current binding path
    
    String currentBindingPath = null;
    ActivityId currentActivity = getCurrentActivity();

    // A non-null current activity means navigation is in progress, so the binding path comes from
    // that activity. Otherwise the view is not changing and the root view id of the current view
    // is used instead.
    if (currentActivity != null) {
      // We're in the middle of a navigation, compute the binding path
      currentBindingPath = RegionUtils.getBindingPath(currentActivity);
    } else {
      // We're staying in the same view, use the current root view as the binding path 
      currentBindingPath = JsfInterface.getInstance().getRootViewId(); 
    }

    // The event carries the current viewport context, which is null when setCurrentViewPortContext
    // was last called with null.
    PreNavigateEvent event = new PreNavigateEvent(getCurrentViewPortContext(), currentBindingPath);
      //make a copy of listeners, to make sure we do not modify it
      Set<PreNavigateListener> toBeCalled = new HashSet<PreNavigateListener>(mPreNavigateListeners);
      //iterate to all listeners and call them.
      try {
        // Iterates over a copy because listeners may add or remove listeners while being notified.
        // The published flag is not yet set, so addPreNavigateListener would still change the live
        // set. Changing a HashSet while iterating it directly would throw
        // ConcurrentModificationException.
        for (PreNavigateListener listener : toBeCalled) {
          // If one listener throws, the remaining listeners in the copy are not notified and the
          // exception propagates to the caller.
          listener.notify(event);
        }
      } finally {
        // Set in finally so the event counts as published even when a listener throws. A retry
        // will not notify anyone twice, and addPreNavigateListener ignores further registrations
        // from here on.
        mIsPreNavigateEventPublished = true;
      }
  }
  //flag indicating whether any meta-data has changed during the request
  private boolean mHasMetadataChanged;

  /**
   * boolean indicating whether the meta-data has changed as a result of the
   * request.
   * @return true if the request processing caused any meta-data to be changed.
   */
  public boolean hasMetadataChangedDuringRequest() {
    return mHasMetadataChanged;
  }

  /**
   * sets the flag indicating whether the request lock acquisition failed from the state factory
   * @param requestLockFailed
   */
  public synchronized void setRequestLockFailed(boolean requestLockFailed) {
    // Only this flag's accessors synchronize on this object. A value written by one thread is
    // therefore visible to another thread reading through isRequestLockFailed. The other fields
    // carry no such guarantee.
    mRequestLockFailed = requestLockFailed;
  }

  /**
  * Gets the flag indicating whether the request lock acquisition failed from the state factory
  */
  public synchronized boolean isRequestLockFailed() {
    // Synchronized for the same reason as the setter. Reading the field directly would bypass that
    // visibility guarantee.
    return mRequestLockFailed;
  }

  /**
   * Sets the flag indicating whether the request has finalized its work with no further work to do.
   * @param requestFinalized true if the request is finalized
   */
  public void setRequestFinalized(boolean requestFinalized) {
    mRequestFinalized = requestFinalized;
  }

  /**
   * Gets the flag indicating whether the request has finalized its work with no further work to do.
   * @return true if the request is finalized.
   */
  public boolean isRequestFinalized() {
    return mRequestFinalized;
  }

  /**
   * Sets the savepoint Id associated with the given request.
   * @param savePointId the  savePointId associated with the calling context.
   */
  public void setSavePointId(String savePointId) {
    mSavePointId = savePointId;
  }

  /**
   * Returns the  savePointId associated with the given request.
   * @return The  savePointId associated with the given request
   */
  public String getSavePointId() {
    return mSavePointId;
  }

  /**
   * Returns whether URLs need to be encoded for this request.
   */
  public boolean isURLEncodeRequired() {
    return mEncodeRequired;
  }

  /**
   * Sets whether URLs need to be encoded for this request.
   * @param encode
   */
  public void setURLEncodeRequired(boolean encode) {
    mEncodeRequired = encode;
  }

  /**
   * Set the runtime flag indicating whether the request is intended to do a direct navigation 
   * to a @remote producer view.
   * @param value
   */
  public void setRemoteProducerRequest(boolean value) {
    mRemoteProducerRequest = value;
  }

  /**
   * Gets the flag indicating whether the request is intended to do a direct navigation 
   * to a @remote producer view.
   */
  public boolean isRemoteProducerRequest() {
    return mRemoteProducerRequest;
  }

  /**
   * @return the session id captured when this request state was created.
   */
  public String getOriginalSessionID() {
    return mOriginalSessionID;
  }
}
