package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import oracle.adf.controller.ControllerContext;
import oracle.adf.controller.TaskFlowContext;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.config.ControllerConfig;
import oracle.adf.controller.config.ControllerProperty;
import oracle.adf.controller.internal.ParentActionEvent;
import oracle.adf.controller.internal.ViewPortContextFwk;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.train.TrainModel;
import oracle.adfinternal.controller.train.TrainUtils;
import oracle.adfinternal.controller.util.AdfvInterface;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.RequestLock;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.ViewIdUtils;
import oracle.adfinternal.controller.util.model.AdfmInterface;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 * Internal implementation of RootViewPortContext.
 */
public class RootViewPortContextImpl extends WindowViewPortContextImpl {

    /**
     * Instances are serialized into save states, so changing this value makes previously
     * serialized forms unreadable.
     */
    private static final long serialVersionUID = 5L;
    private static final ADFLogger LOG = LogUtils.createADFLogger(RootViewPortContextImpl.class);

    /**
     * Passed to toArray only as a type hint. A zero-length array cannot hold elements, so sharing
     * it is harmless.
     */
    @CodeSharingSafe("MutableStaticField")
    private static final String[] EMPTY_STRING_ARRAY = new String[] {};

    /**
     * The same list is returned to every caller of getParentActionEvents, so adding to it would
     * affect all root view ports.
     */
    @CodeSharingSafe("MutableStaticField")
    private static final List<ParentActionEvent> EMPTY_ACTION_LIST =
        new LinkedList<ParentActionEvent>();

    /**
     * The redirect flags persist on the view port across requests. Setting the bookmark or normal
     * flag also copies it into the current request state.
     */
    private boolean mInitializationRedirectOutstanding = false;
    private boolean mBookmarkRedirectOutstanding = false;
    private boolean mNormalRedirectOutstanding = false;
    private boolean mNewWindow = true;

    // ID of the root-level state instance
    private String mRootStateInstanceId;
    private boolean mNewWindowDialog = false;

    /**
     * Serializes requests against this root view port. It is keyed by request number; see
     * lockViewPortRequestLock.
     */
    private RequestLock mViewPortRequestLock = new RequestLock();
    /**
     * Null until getBindingStateMap creates it or setBindingStateMap assigns one.
     */
    private ConcurrentHashMap<String, Serializable> mBindingStateMap = null;
    /**
     * Names of DCFrames awaiting release. Created lazily under mDCFrameReleaseLock.
     */
    private List<String> mDCFrameReleaseQ = null;
    private ReentrantLock mDCFrameReleaseLock = new ReentrantLock();

    /**
     * Creates the root view port for the current window and pushes the
     * root entry onto its page flow stack.
     *
     * @param adfcContext the ADFc context
     * @param generator token generator
     */
    public RootViewPortContextImpl(AdfcContext adfcContext,
                                   TokenGenerator generator) {
        // The parent is null because a root view port has none. The id is taken from the current
        // window.
        super(adfcContext, generator, null,
              AdfvInterface.getInstance().getCurrentWindowId());
        if (LOG.isFine()) {
            String msg = String.format("ADFc: new RootViewPort created, viewPortId=%s", getViewPortId());
            LOG.fine(msg);
        }
        initialize(adfcContext);
    }

    private void initialize(AdfcContext adfcContext) {
        PageFlowStack stack = getPageFlowStack();
        // The entry must exist before the DCFrame is created, because the frame is named after
        // this entry's instance token.
        stack.push(adfcContext, null, null, null, null);

        PageFlowStackEntry stackEntry = stack.peek();

        // create the root-level bean DCFrame
        String name = stack.peek().getInstanceToken();
        DCFrame frame = AdfmInterface.getInstance().createDCFrame(adfcContext, name, null, null);
        stackEntry.setDCFrame(frame);
        stackEntry.setDCFrameCreated(true);
        
        // get id of the root-level state instance
        mRootStateInstanceId =  stackEntry.getPageFlowScopeStack().
             peek(adfcContext).getStateInstance().getInstanceId();
    }

    @Override
    public ViewPortContextFwk getParentViewPort() {
        return null;
    }

    /**
     * Create a 'save point' allowing the user to save the ADF Controller state
     *
     * @param id not used
     * @param attrs Save point attributes
     * @return id of the created save point
     */
    @Deprecated
    public String createSavePoint(String id, SavePointAttributes attrs) {
        // The id argument is ignored; the save point manager supplies the id it returns.
        verifyState();

        ControllerContext context = ControllerContext.getInstance();
        return context.getSavePointManager().createSavePoint(attrs);
    }

    /**
     * Create a 'save point' allowing the user to save the ADF Controller state
     *
     * @return Unique id of the save point
     */
    @Deprecated
    public String createSavePoint() {
        verifyState();

        ControllerContext context = ControllerContext.getInstance();
        return context.getSavePointManager().createSavePoint();
    }

    /**
     * Redirect to the given activity in the current view port.  This method
     * immediately redirects to the view id of the destination activity.
     *
     * @param viewActivityId id of the view activity to redirect to
     */
    @Override
    public void redirect(AdfcContext adfcContext, ActivityId viewActivityId) {
        verifyState();

        // Cache the current view activity id so a navigation event can be
        // queued after the redirect.
        ActivityId previousId = getViewActivityId();

        // Set the request state flag to ensure the URL gets encoded
        adfcContext.getRequestState().setURLEncodeRequired(true);

        // Redirect to the given view id
        JsfInterface.getInstance().redirectToViewId(viewActivityId.getViewId());

        // Generate a navigation event if we have a previous view id
        // and it is different from the new activity view id
        if (previousId == null || previousId.equals(viewActivityId))
            return;

        queueNavigationEvent(adfcContext, previousId, viewActivityId);
    }

    /**
     * Queued redirect to the given activity in the current view port. Used for
     * standard view activities.
     * 
     * @param viewActivityId view activity id (view id and activity id)
     * @see #queueBookmarkRedirect
     * @see #redirect(AdfcContext, ActivityId)
     */
    @Override
    public void queueRedirect(AdfcContext adfcContext, ActivityId viewActivityId) {
        verifyState();

        // Set the driver view id and activity if it is changing
        setViewActivityId(adfcContext, viewActivityId);

        // Set the queued redirect view activity in the request state.
        adfcContext.getRequestState().setQueuedRedirectViewActivity(
            viewActivityId);
    }

    /**
     * Queued bookmark redirect to the given activity in the current view port.
     * Only used for bookmarkable activities.
     * 
     * @param request the bookmark redirect request
     * @see #queueRedirect(AdfcContext, ActivityId)
     * @see #redirect(AdfcContext, ActivityId)
     */
    public void queueBookmarkRedirect(AdfcContext adfcContext,
                                      BookmarkRedirectRequest request) {
        verifyState();

        // Set the driver view id and activity if it is changing
        setViewActivityId(adfcContext, request.getActivityId());

        // Set the bookmark redirect request in the request state
        adfcContext.getRequestState().setBookmarkRedirectRequest(
            request);
    }

    /**
     * Redirects to a URL.
     */
    @Override
    public void redirectToUrl(String url) {
        verifyState();
        JsfInterface.getInstance().redirectToUrl(url);
    }

    /**
     * Set the submitted activity id without setting a new JSF root view.
     * 
     * @param viewActivityId submitted activity id
     */

    @Override
    public void setSubmittedActivityViewId(AdfcContext adfcContext,
                                           ActivityId viewActivityId) {
        // false keeps the current JSF root view while still updating the tracked activity and the
        // navigation event.
        updateViewActivityId(adfcContext, viewActivityId, false);
    }


    /**
     * Set the current activity id, setting a new JSF root view if the
     * view activity changes.
     * 
     * @param viewActivityId current activity id
     */
    @Override
    public void setViewActivityId(AdfcContext adfcContext, ActivityId viewActivityId) {
        updateViewActivityId(adfcContext, viewActivityId, true);
    }

    /**
     * A view is identified by its activity plus the instance token of the top stack entry. The
     * same activity reached in a new task flow instance therefore counts as a change. A null
     * activity is still recorded and gets a navigation event, but no JSF root or train change.
     */
    private void updateViewActivityId(AdfcContext adfcContext,
                                   ActivityId viewActivityId,
                                   boolean createUIViewRoot) {
        verifyState();

        // Return here if the given activity id is the same as the one already
        // set.
        String currentStackEntryId = null;
        // With an empty stack the entry id stays null.
        if (getPageFlowStack().size() > 0)
            currentStackEntryId = getPageFlowStack().peek().getInstanceToken();

        ViewInstance viewInstance =
            new ViewInstance(viewActivityId, currentStackEntryId);
        ViewInstance previousViewInstance = getLastSetViewInstance();

        // Repeat calls with the same activity and stack entry change nothing and queue no
        // navigation event.
        if (viewInstance.equals(previousViewInstance))
            return;

        setLastSetViewInstance(viewInstance);

        if (viewActivityId != null && viewActivityId.getViewId() != null) {
            // Mark that we reached a view in this page flow
            setViewReachedInPageFlow(true);
        }

        if (viewActivityId != null) {

            if (createUIViewRoot) {

                ActivityId currentJsfViewId = getViewActivityId();

                // If the viewActivityId or its stack entry is different, set
                // the new current view in JSF so that a new UIViewRoot gets created.
                boolean viewActivityChanged = !viewActivityId.equals(currentJsfViewId);
                // Example: the activity id equals the current one, but a new instance of the same
                // task flow was pushed. The entry tokens differ, so a new UIViewRoot is still
                // created.
                boolean stackEntryChanged = !viewActivityChanged &&
                    !viewInstance.getStackEntryId().equals(previousViewInstance.getStackEntryId());
                if (viewActivityChanged || stackEntryChanged) {
                    String viewId = viewActivityId.getViewId();
                    JsfInterface.getInstance().setRootViewId(viewId);
                }
            }

            // Reposition the current train stop if a train model is active
            TrainModel trainModel =
                TrainUtils.findCurrentTrainModel();
            if (trainModel != null) {
                trainModel.setCurrentTrainStop(viewActivityId);
            }
        }

        // Generate a navigation event from the previous view activity
        queueNavigationEvent(adfcContext, previousViewInstance.getActivityId(), viewActivityId);
    }

    /**
     * Return the view activity associated with this view port's view id,
     * resolved within the task flow of the nearest page flow stack entry
     * that is unbounded or has reached a view.
     *     
     * @return view activity id associated with this context, or null if
     * the view id does not map to a valid view activity
     */
    @Override
    public ActivityId getViewActivityId() {
        // Example: a stack of [root, A with a view reached, B with no view yet] resolves the view
        // id against A. If no entry qualifies, the task flow stays null.
        verifyState();

        // By default, get the root view Id
        String rootViewId = getViewId();
        TaskFlowId taskflow = null;

        PageFlowStackEntry[] entries =
            getPageFlowStack().toArray(new PageFlowStackEntry[] {});

        // Traverse stack from top to bottom, locating the nearest entry that
        // is unbounded or has reached a view
        for (int i = entries.length - 1; i >= 0; i--) {
            PageFlowStackEntry entry = entries[i];
            if ((entry.getTaskFlowDefinitionId() == null) || entry.isViewReached()) {
                taskflow = entry.getTaskFlowDefinitionId();
                break;
            }
        }
        ActivityId rootViewActivity =
            ViewIdUtils.viewIdToActivityId(taskflow, rootViewId);
        
        // The view id may map to an activity that is not a view activity; callers then get null
        // rather than that activity.
        if (!ViewIdUtils.isValidViewActivity(rootViewActivity)) {
            rootViewActivity = null;    // When the activity is not a valid view activity return null
        }

        return rootViewActivity;
    }

    /**
     * Sets bookmark redirect state.
     * @param outstanding flag to indicate if a bookmark
     *  redirect is outstanding
     */
    @Override
    public void setBookmarkRedirectOutstanding(boolean outstanding) {
        verifyState();
        mBookmarkRedirectOutstanding = outstanding;
        // The field keeps the value across requests, while the request state copy applies to the
        // current request only.
        AdfcContext.getCurrentInstance().getRequestState().setBookmarkRedirectOutstanding(outstanding);
    }

    /**
     * Gets bookmark redirect state.
     * @return true if a bookmark redirect is outstanding, else false
     */
    @Override
    public boolean isBookmarkRedirectOutstanding() {
        verifyState();
        return mBookmarkRedirectOutstanding;
    }

    @Override
    public void pushTaskFlow(AdfcContext adfcContext,
                             TaskFlowId taskFlowId,
                             TaskFlowDefinition taskFlowDefinition,
                             ActivityId taskFlowCallActivityId,
                             TaskFlowCall taskFlowCall,
                             String returnUrl) {

        // Cannot place task flow fragments (usePageFragments=true) with
        // view activities in the root view port.
        verifyState();
        // Remote task flow calls are not checked. For every other call the definition must be
        // non-null.
        if ((taskFlowCall == null) || (taskFlowCall.getRemoteAppUrl() == null)) {  // filter out remote
            assert taskFlowDefinition != null;
            if (taskFlowDefinition.usePageFragments()) {
                Map<ActivityId, Activity> activities =
                    taskFlowDefinition.getActivities();
                for (Activity activity : activities.values()) {
                    // A single view activity in a fragment-based flow is enough to reject the
                    // push, before the super class changes the stack.
                    if (activity.getType().equals("view")) {
                        throw Utils.createAndLogControllerException(ExceptionKey.VIEWPORT_FRAGMENTS, null,
                                taskFlowDefinition.getTaskFlowId().toString());
                    }
                }
            }
        }

        super.pushTaskFlow(adfcContext, taskFlowId, taskFlowDefinition, 
                  taskFlowCallActivityId, taskFlowCall, returnUrl);
    }

    public void setNewWindow(boolean newWindow) {
        verifyState();
        mNewWindow = newWindow;
    }

    public boolean isNewWindow() {
        verifyState();
        return mNewWindow;
    }


    /**
     * Gets the id of root-level bean state instance of this context.
     *
     * @return root-level bean state
     */
    public String getRootStateInstanceId() {
        verifyState();
        return mRootStateInstanceId;
    }

    /**
     * Sets the id of root-level bean state instance of this context.
     */
    public void setRootStateInstanceId(String id) {
        verifyState();
        mRootStateInstanceId = id;
    }

    @Override
    public RootViewPortContextImpl getRootViewPortImpl() {
        verifyState();
        return this;
    }

    public boolean isViewBookmarkable() {
        verifyState();

        // Ensure we are not inside any task flow
        TaskFlowContext taskFlowContext = getTaskFlowContext();
        // A view inside any bounded task flow is never bookmarkable.
        if (taskFlowContext != null && taskFlowContext.getTaskFlowId()!=null) {
            return false;
        }

        ActivityId id = getViewActivityId();
        if (id != null) {
            Activity activity = 
                MetadataService.getInstance().getActivity(id);
            if (activity != null && activity.getType().equals("view")) {
                // Bookmarkable only when the view activity declares bookmark metadata.
                return ((View)activity.getMetadataObject()).getBookmark() != null;
            }
        }
        return false;
    }

    public void setInitializationRedirectOutstanding(boolean value) {
        verifyState();
        mInitializationRedirectOutstanding = value;
    }

    public boolean isInitializationRedirectOutstanding() {
        verifyState();
        return mInitializationRedirectOutstanding;
    }

    public void setNewWindowDialog(boolean newWindowDialog) {
        verifyState();
        mNewWindowDialog = newWindowDialog;
    }

    public boolean isNewWindowDialog() {
        verifyState();
        return mNewWindowDialog;
    }

    /**
     * This setter and its getter skip verifyState. The value is also copied into the current
     * request state.
     */
    public void setNormalRedirectOutstanding(boolean normalRedirectOutstanding) {
        mNormalRedirectOutstanding = normalRedirectOutstanding;
        AdfcContext.getCurrentInstance().getRequestState().setNormalRedirectOutstanding(normalRedirectOutstanding);
    }

    public boolean isNormalRedirectOutstanding() {
        return mNormalRedirectOutstanding;
    }


    /**
     * Queueing parent action events on the root view port is invalid.
     *
     * log an invalid usage message, but do not throw.
     */
    @Override
    public void queueParentActionEvent(ParentActionEvent event) {
        // The event is dropped after the warning; nothing is queued.
        LOG.warning("INVALID_ROOT_PARENT_ACTION",event.getOutcome());
    }

    /**
     * The root view port has no parent action events.
     *
     * @return empty parent action event list
     */
    @Override
    public List<ParentActionEvent> getParentActionEvents() {
        return EMPTY_ACTION_LIST;
    }

    /**
     * The root view port has no parent action events to clear.
     *
     * this method will do nothing
     */
    @Override
    public void clearParentActionEvents() {
        // do nothing
    }
    
    /**
     * Attempts to lock the root view port request lock.  If the current view port is a dialog
     * view port, the lock of the root view port of its dialog parent view port is taken instead.
     * 
     * 
     * @param adfcContext the ADFc context
     * @return RootViewPortContextImpl instance pointing to the instance that was locked by this method invocation.  
     * Returns null if unable to lock the root view port lock within the configured timeout period
     * or if the lock is already held by the current request.
     */
    public RootViewPortContextImpl lockViewPortRequestLock(AdfcContext adfcContext) {
        RootViewPortContextImpl lockedViewPort = null;
        // A dialog view port delegates to the root of its dialog parent, so a request from any
        // dialog locks the same root as its parent window.
        if (isDialogViewPort()) {
            ViewPortContextImpl parentViewPort = adfcContext.getControllerState().getViewPort(getDialogParentViewPortId());
            RootViewPortContextImpl rootViewPort = parentViewPort.getRootViewPortImpl();
            lockedViewPort = rootViewPort.lockViewPortRequestLock(adfcContext);
        } else {
            if (LOG.isFine()) {
                LOG.fine("ADFc: Attempting to acquire RootViewPort request lock on "+getViewPortId());
            }
            long reqNum = adfcContext.getRequestState().getRequestNumber();
            // If this request already holds the lock, nothing is taken and null is returned. So
            // null means either a timeout or an existing hold, and only a non-null result should
            // be paired with unlockViewPortRequestLock.
            if (!mViewPortRequestLock.isLockedByRequest(reqNum)) {
                Long lockTimeout = (Long)ControllerConfig.getProperty(ControllerProperty.ROOT_VIEW_PORT_REQUEST_LOCK_TIMEOUT);
                if (mViewPortRequestLock.lock(reqNum,lockTimeout)) {
                    lockedViewPort = this;
                } else {
                    // The holder's request number and thread name are logged to show who kept the
                    // lock past the timeout.
                    Object[] params = new Object[] {Long.toString(mViewPortRequestLock.getHoldingRequestNumber()),mViewPortRequestLock.getAcquiredThreadName()};
                    LOG.severe("REQUEST_LOCK_TIMEOUT", params);
                }
            }
            if (LOG.isFine()) {
                if (lockedViewPort != null) {
                    LOG.fine("ADFc: Successfully acquired RootViewPort request lock on "+getViewPortId());
                } else {
                    LOG.fine("ADFc: Failed to acquired RootViewPort request lock on "+getViewPortId());
                }
            }
        }
        return lockedViewPort;
    }
    
    /**
     * Unlocks the root view port request lock
     * @param reqNumber the request number of the request that held the lock
     */
    public void unlockViewPortRequestLock(long reqNumber) {
        if (LOG.isFine()) {
            LOG.fine("ADFc: Attempting to release RootViewPort request lock on "+getViewPortId());
        }
        mViewPortRequestLock.unlock(reqNumber);
        if (LOG.isFine()) {
            LOG.fine("ADFc: Successfully released RootViewPort request lock on "+getViewPortId());
        }
    }
    
    /**
     * Gets the locked state of the request lock.
     * @return true if locked.
     */
    boolean isRequestLockLocked() {
        return mViewPortRequestLock.isLocked();
    }
    
    /**
     * Get the page flow stack entry for the top bounded task flow
     * @return PageFlowStackEntry
     */
    public PageFlowStackEntry getTopLevelTaskFlowStackEntry() {
        // May be null when no bounded flow sits above the root entry, which getTopLevelTaskFlowId
        // allows for.
        return getPageFlowStack().getSecondEntry();
    }

    /**
     * Get the task flow id of the top-level bounded task flow 
     * @return TaskFlowId
     */
    public TaskFlowId getTopLevelTaskFlowId() {
        TaskFlowId topBounded = null;
        PageFlowStackEntry second = getTopLevelTaskFlowStackEntry();
        if(second!=null) {
            topBounded = second.getTaskFlowDefinitionId();
        }
        return topBounded;
    }

    /**
     * Lazy loads the binding state map on demand.  The map is held at the
     * root view port context so the binding state can be accessed on any request.
     *
     * @return ConcurrentHashMap
     */
    public ConcurrentHashMap<String, Serializable> getBindingStateMap() {
        if (mBindingStateMap==null) {
            mBindingStateMap = new ConcurrentHashMap<String, Serializable>();
        }
        return mBindingStateMap;
    }

    /**
     * @param stateMap The binding state map object instance to set
     */
    void setBindingStateMap(ConcurrentHashMap<String,Serializable> stateMap) {
        mBindingStateMap = stateMap;
    }

    /**
     * Provides the DCFrame release lock, creating it if needed.  The lock
     * guards only the DCFrame release queue and not the entire root view port instance
     *
     * @return ReentrantLock object used to lock down the DCFrame release queue
     */
    private ReentrantLock  getDCFrameReleaseLock() {
        if (mDCFrameReleaseLock==null) {
            mDCFrameReleaseLock =new ReentrantLock();
        }
        return mDCFrameReleaseLock;
    }

    /**
     * Lazy loads the list of DCFrame names that need to be released.  The
     * release lock is only taken when the queue has to be created.
     *
     * @return the queue of DCFrame names that need to be released.
     */
    List<String> getDCFrameReleaseQueue() {
        // The second null check, made under the lock, keeps two first callers from each creating a
        // queue.
        if (mDCFrameReleaseQ==null) {
            ReentrantLock releaseLock = getDCFrameReleaseLock();
            releaseLock.lock();
            try {
                if (mDCFrameReleaseQ==null) {
                    mDCFrameReleaseQ = new LinkedList<String>();
                }
            } finally {
                releaseLock.unlock();
            }
        }
        return mDCFrameReleaseQ;
    }

    /**
     * Releases the DCFrames contained in the DCFrame release queue.  Each
     * frame name is removed from the queue once its release has been attempted,
     * even if the release fails.
     *
     * Processing only occurs if the release lock is available; otherwise the
     * release is deferred.
     *
     * @param adfcContext the adfc context
     */
    void processDCFrameReleaseQueue(AdfcContext adfcContext) {
        // An empty queue returns without touching the release lock.
        if (getDCFrameReleaseQueue().size() > 0) {
            ReentrantLock releaseLock = getDCFrameReleaseLock();
            // tryLock never blocks. If another thread is processing the queue, this call returns,
            // and its names stay queued for a later call.
            if (releaseLock.tryLock()) {
                if (LOG.isFine()) {
                    //this will compute the queue size again if fine logging is on.
                    LOG.fine("ADFc: processing the DCFrame release queue, count="+getDCFrameReleaseQueue().size());
                }
                try {
                    // Copying to an array first lets the loop remove names from the queue without
                    // a ConcurrentModificationException on the list being walked.
                    String[] frameNames =
                        getDCFrameReleaseQueue().toArray(EMPTY_STRING_ARRAY);

                    // releasing DCFrames
                    AdfmInterface adfm = AdfmInterface.getInstance();
                    for (String frameName : frameNames) {
                        try {
                            if (LOG.isFine()) {
                                String msg = String.format("ADFc: Releasing DCFrame '%s'", frameName);
                                LOG.fine(msg);
                            }
                            adfm.releaseDCFrame(adfcContext, frameName);
                        } finally {
                            // Removal is in finally so a frame whose release throws is not retried
                            // on every later call. The exception still propagates, leaving later
                            // names queued for the next pass.
                            getDCFrameReleaseQueue().remove(frameName);
                        }
                    }
                } finally {
                    releaseLock.unlock();
                }
            }
        } else {
            if (LOG.isFine()) {
                LOG.fine("ADFc: DCFrame release queue is empty.");
            }

        }
    }


    @Override
    public void release(AdfcContext adfcContext) {
        // The queue is processed after super.release, so names queued during that call are
        // included.
        super.release(adfcContext);
        processDCFrameReleaseQueue(adfcContext);
    }
}
