package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;

import oracle.adf.controller.internal.AdfcIllegalStateException;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 *  This is a utility implementation class which holds a stack of pageFlow scope Id's.  This stack holds 
 *  the current top of stack ID and the session-based scope map contains the maps which 
 *  make up this stack.
 */
public class PageFlowScopeStack
    implements Serializable, Cloneable
{
  private static final long serialVersionUID = 1L;

  private static final ADFLogger LOG = LogUtils.createADFLogger(PageFlowScopeStack.class);

  private ViewPortContextImpl  mViewPort;
  private PageFlowStackEntry   mPageFlowStackEntry;

  private String               mTopOfStackId = null;
  private TokenGenerator       mTokenGenerator;
  /**
   * IDs of every scope this stack created and has not released, including scopes popped with
   * release false. This is a HashSet, so it keeps no order.
   */
  private Collection<String>   mScopes = new HashSet<String>();

  /**
   *  Constructor
   *  @param adfcContext the ADFc context
   *  @param viewPort the managing viewPort
   *  @param pageFlowStackEntry the corresponding pageFlowStackEntry
   *  @param tokenGenerator a no-duplicate ID token generator
   */
  public PageFlowScopeStack(
    AdfcContext         adfcContext,
    ViewPortContextImpl viewPort,
    PageFlowStackEntry  pageFlowStackEntry,
    TokenGenerator      tokenGenerator)
  {
    mViewPort                   = viewPort;
    mPageFlowStackEntry         = pageFlowStackEntry;
    mTokenGenerator             = tokenGenerator;

    // always create a new scope at the root of the stack
    push(adfcContext, false);
  }

  /**
   *  Returns the top of stack pageFlow scope.
   *  @param adfcContext the ADFc context
   *  @return pageFlow scope
   */
  public PageFlowScope peek(
    AdfcContext adfcContext)
  {
    // Logs and returns null if the top ID is not registered in session.
    PageFlowScope pageFlowScope = (PageFlowScope)adfcContext.getSessionBasedScopes().getScope(mTopOfStackId);
    if (pageFlowScope == null)
    {
      LOG.warning("PAGEFLOW_SCOPE_NOT_IN_SESSION", mTopOfStackId);
    }

    return pageFlowScope;
  }

  /**
   *  Pushes a new pageFlow scope as the top of stack.  The initial contents of this scope may be inherited from 
   *  the existing (parent) scope as requested by the caller.
   *  @param adfcContext the ADFc context
   *  @param inheritParent if true then inherit the taskFlow contents from the existing (parent) scope
   *  @return the newly made pageFlow scope
   */
  public PageFlowScope push(
    AdfcContext adfcContext,
    boolean     inheritParent)
  {
    // The parent ID is the current top, or null for the first push. A null parent ID is what marks
    // the root scope.
    PageFlowScope scope = new PageFlowScope(mTokenGenerator, mTopOfStackId, mPageFlowStackEntry.getTaskFlowDefinitionId());
    adfcContext.getSessionBasedScopes().addScope(scope);
    mScopes.add(scope.getInstanceId());
    // peek must run before mTopOfStackId is reassigned, otherwise it would return the new scope
    // instead of the parent. The first push has no parent to inherit from.
    if (inheritParent && mTopOfStackId != null)
    {
      // copy any items from the parent scope to the new active scope
      PageFlowScope parentScope = peek(adfcContext);
      // Copies the parent's entries into the new scope and marks it dirty. The values themselves
      // are shared with the parent.
      scope.putAll(parentScope);
    }
    mTopOfStackId = scope.getInstanceId();

    // register the state information
    ControllerState state = adfcContext.getControllerState();

    // Created after the top moves, and tied to this viewPort, this pageFlow entry and the new
    // scope's ID.
    StateInstance stateInstance = state.newStateInstance(
      mViewPort.getViewPortId(),
      mPageFlowStackEntry.getInstanceToken(),
      scope.getInstanceId());
    scope.setStateInstance(stateInstance);
    // The viewPort's current state instance always follows the top of the stack.
    mViewPort.setCurrentStateInstance(adfcContext, stateInstance);

    if (LOG.isFine())
    {
      LOG.fine(String.format(
        "ADFc: push pageFlowScope [instanceId, stateInstanceId] = [%s, %s]", 
        scope.getInstanceId(),
        scope.getStateInstance().getInstanceId()));
    }
    
    return scope;
  }

  /**
   *  Pops the top of the stack and, if "release" is true, discards the popped scope and its state
   *  information.  It is an error to pop the last (root) scope.
   *  @param adfcContext the ADFc context
   *  @param release if true then discard the popped item; otherwise leave the data in the session pending removal 
   *         or reuse at a later time
   */
  public void pop(
    AdfcContext adfcContext,
    boolean     release)
  {
    // the lack of a parent indicates the item popped is the top-level, root instance
    PageFlowScope poppedScope = peek(adfcContext);
    // The root scope has no parent, so the parent lookup below finds nothing and the pop is
    // refused.
    String parentInstanceId = poppedScope.getParentInstanceId();

    SessionBasedScopes sessionScopes = adfcContext.getSessionBasedScopes();
    PageFlowScope parentScope = (PageFlowScope)sessionScopes.getScope(parentInstanceId);
    if (parentScope == null)
    {
      // this is an illegal operation as it would exhaust the stack; complain
      AdfcIllegalStateException exception = new AdfcIllegalStateException(ExceptionKey.STATE_POP_LAST);
      LOG.warning(exception);
      if (LOG.isFine())
      {
        String newLine = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder("ADFc: Additional pop failure diagnostics:");
        sb.append(newLine);
        sb.append("  popped scope's key: ").append(poppedScope.getSessionKey()).append(newLine);
        sb.append("       viewPort type: ").append(mViewPort.getClass().getName()).append(newLine);
        sb.append("          viewPortId: ").append(mViewPort.getViewPortId()).append(newLine);
        sb.append("            windowId: ").append(mViewPort.getWindowId()).append(newLine);
        
        String msg = sb.toString();
        LOG.fine(msg);
      }
      throw exception;
    }
    else
    {
      if (LOG.isFine())
      {
        LOG.fine(String.format(
          "ADFc: pop pageFlowScope [instanceId, stateInstanceId] = [%s, %s]", 
          poppedScope.getInstanceId(),
          poppedScope.getStateInstance().getInstanceId()));
      }

      // The top moves to the parent in either case. With release false the popped scope stays in
      // session and in mScopes, so setTopOfStack can restore it and release() later discards it.
      mTopOfStackId = parentScope.getInstanceId();
      // make the viewPort's current state instance equal to the parent scope state instance
      mViewPort.setCurrentStateInstance(adfcContext, parentScope.getStateInstance());
      if (release)
      {
        // discard the stack and state information here
        adfcContext.getControllerState().removeStateInstance(poppedScope.getStateInstance());
        sessionScopes.removeScope(poppedScope);
        mScopes.remove(poppedScope.getInstanceId());
      }
    }
  }

  void release(
    AdfcContext    adfcContext,
    ControllerState state)
  {
    // discard the stack elements and associated state data of this stack
    SessionBasedScopes sessionScopes = adfcContext.getSessionBasedScopes();
    // Covers popped but unreleased scopes too, not just the chain from the top.
    for (String scopeInstanceId : mScopes)
    {
      PageFlowScope scope = (PageFlowScope)sessionScopes.getScope(scopeInstanceId);
      state.removeStateInstance(scope.getStateInstance());
      sessionScopes.removeScope(scope);
    }
    // clear all scopes, including the top-of-stack
    mScopes.clear();
    // After this, the next push starts a new root scope with no parent.
    mTopOfStackId = null;
  }

  Iterator<PageFlowScope> getIterator(
    AdfcContext adfcContext)
  {
    // Walks from the top to the root through parent IDs looked up in session, not through mScopes.
    return new PageFlowScopeStackIterator(adfcContext, mTopOfStackId);
  }

  Iterator<PageFlowScope> getReverseIterator(
    AdfcContext adfcContext)
  {
    // Root first, top last. The whole chain is collected when the iterator is created, so later
    // pushes and pops are not seen.
    return new ReversePageFlowScopeStackIterator(new PageFlowScopeStackIterator(adfcContext, mTopOfStackId));
  }

  /**
   *  Replaces the scope instance ID and updates the maps accordingly.
   *  @param adfcContext the ADFc context
   *  @param instanceId the instanceId to replace
   *  @param newInstanceToken the token the new instanceId is made from
   */
  void replaceScopeId(
    AdfcContext adfcContext,
    String      instanceId,
    String      newInstanceToken)
  {
    // the scope's ID is replaced rather than the scope being removed and re-created so that
    // its state information is kept
    SessionBasedScopes sessionScopes = adfcContext.getSessionBasedScopes();
    // Removed under the old key before setInstanceId, because getSessionKey returns the new ID
    // once it has been changed.
    PageFlowScope scope = (PageFlowScope)sessionScopes.getScope(instanceId);

    // temporarily remove the scope element from session
    sessionScopes.removeScope(scope.getSessionKey(), false);

    // replace the ID
    scope.setInstanceId(newInstanceToken);
    
    // reregister the scope under its new ID
    sessionScopes.addScope(scope);

    mScopes.remove(instanceId);
    mScopes.add(scope.getInstanceId());
  }

  /**
   *  Sets the identified pageFlow scope as the top-of-stack.  The pageFlowScope ID must already exist in the
   *  stack.
   *  @param id the identifier of the scope to make the top-of-stack
   */
  void setTopOfStack(
    String id)
  {
    // Only IDs this stack still owns are accepted, including scopes that were popped but not
    // released.
    if (id == null || !mScopes.contains(id))
    {
      AdfcIllegalStateException exception = new AdfcIllegalStateException(ExceptionKey.INVALID_SCOPE_ID, null, new Object[]{id});
      LOG.severe(exception);
      throw exception;
    }
    mTopOfStackId = id;
  }

  private static class PageFlowScopeStackIterator
    implements Iterator<PageFlowScope>
  {
    private PageFlowScope      mCurrent = null;
    private PageFlowScope      mStart   = null;
    private AdfcContext        mAdfcContext = null;

    PageFlowScopeStackIterator(
      AdfcContext adfcContext,
      String      start)
    {
      mAdfcContext = adfcContext;
      mStart = (PageFlowScope)mAdfcContext.getSessionBasedScopes().getScope(start);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean hasNext()
    {
      if (mCurrent == null)
      {
        return (mStart != null);
      }
      else
      {
        // Only checks that a parent ID exists. next throws NoSuchElementException if that parent
        // scope is no longer in session.
        return (mCurrent.getParentInstanceId() != null);
      }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public PageFlowScope next()
    {
      if (mCurrent != null)
      {
        // step through the parent tree until there are no more elements
        String parentInstanceId = mCurrent.getParentInstanceId();
        PageFlowScope parentScope = (PageFlowScope)mAdfcContext.getSessionBasedScopes().getScope(parentInstanceId);
        if (parentScope == null)
          throw new NoSuchElementException();

        mCurrent = parentScope;
      }
      else
      {
        // this is the first element, so return the starting element
        if (mStart == null)
          throw new NoSuchElementException();

        mCurrent = mStart;
      }

      return mCurrent;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }

  private static class ReversePageFlowScopeStackIterator
    implements Iterator<PageFlowScope>
  {
    private Stack<PageFlowScope>  mStack = new Stack<PageFlowScope>();
    
    /**
     * For example, with root R, child A and top B, the forward iterator yields B, A, R and this
     * stack pops R, A, B.
     */
    public ReversePageFlowScopeStackIterator(PageFlowScopeStackIterator stackIterator)
    {
      // populate the stack with the results of the forward iterator
      while (stackIterator.hasNext())
      {
        mStack.push(stackIterator.next());
      }
    }
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean hasNext()
    {
      return !mStack.isEmpty();
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public PageFlowScope next()
    {
      return mStack.pop();
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }

}
