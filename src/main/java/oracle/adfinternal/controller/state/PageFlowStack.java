package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 *  The stack of running task flows of a view port.  The bottom entry of a root view port is
 *  the unbounded task flow.
 */
public class PageFlowStack
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static final ADFLogger LOG = LogUtils.createADFLogger(PageFlowStack.class);

  private final ViewPortContextImpl      mViewPort;
  private final TokenGenerator           mTokenGenerator;
  /**
   * Index 0 is the bottom and the last index is the top. Every access locks this list, so
   * concurrent requests on one view port see a consistent top and size.
   */
  private final List<PageFlowStackEntry> mEntries = new ArrayList<PageFlowStackEntry>();

  PageFlowStack(
    ViewPortContextImpl viewPort,
    TokenGenerator      tokenGenerator)
  {
    mViewPort = viewPort;
    mTokenGenerator = tokenGenerator;
  }

  /**
   *  Pushes a new task flow instance, with its own page flow scope.
   *  @param adfcContext the ADFc context
   *  @param taskFlowId the task flow, or null for the unbounded task flow
   *  @param taskFlowCallActivityId the calling task flow call activity, or null
   *  @param taskFlowCall the metadata of the calling task flow call, or null
   *  @param returnUrl the URL to return to for a task flow invoked by URL, or null
   */
  public void push(
    AdfcContext  adfcContext,
    TaskFlowId   taskFlowId,
    ActivityId   taskFlowCallActivityId,
    TaskFlowCall taskFlowCall,
    String       returnUrl)
  {
    // the view the task flow was called from (none for the unbounded task flow)
    ActivityId callingView = (taskFlowId == null) ? null : mViewPort.getViewActivityId();
    // A call is remote only when its metadata names a remote application URL; a null call is never
    // remote.
    boolean remote = (taskFlowCall != null) && (taskFlowCall.getRemoteAppUrl() != null);

    // The entry is built outside the lock; only the add itself is locked.
    PageFlowStackEntry entry =
      new PageFlowStackEntry(adfcContext, mViewPort, mTokenGenerator, taskFlowId,
                             taskFlowCallActivityId, callingView, remote, returnUrl);
    synchronized (mEntries)
    {
      mEntries.add(entry);
    }

    if (LOG.isFine())
    {
      // size() is read again, so it can already include another thread's push or pop.
      LOG.fine(String.format("ADFc: pushed task flow %s, viewPortId=%s, stack size=%d",
                             taskFlowId, mViewPort.getViewPortId(), size()));
    }
  }

  /**
   *  Pops the top task flow instance and releases its page flow scopes.  The view port's
   *  current state becomes that of the new top entry.
   *  @param adfcContext the ADFc context
   *  @return the popped entry, or null if the stack is empty
   */
  public PageFlowStackEntry pop(
    AdfcContext adfcContext)
  {
    PageFlowStackEntry entry;
    synchronized (mEntries)
    {
      // Popping an empty stack returns null instead of throwing.
      if (mEntries.isEmpty())
        return null;
      entry = mEntries.remove(mEntries.size() - 1);
    }

    // Release runs after the removal and outside the lock, so only the thread that removed the
    // entry releases its scopes.
    entry.getPageFlowScopeStack().release(adfcContext, adfcContext.getControllerState());

    PageFlowStackEntry top = peek();
    // When the last entry was popped, the view port's current state becomes null.
    StateInstance state = (top == null) ? null : top.getPageFlowScope(adfcContext).getStateInstance();
    mViewPort.setCurrentStateInstance(adfcContext, state);

    if (LOG.isFine())
    {
      LOG.fine(String.format("ADFc: popped task flow %s, viewPortId=%s, stack size=%d",
                             entry.getTaskFlowDefinitionId(), mViewPort.getViewPortId(), size()));
    }
    return entry;
  }

  /**
   *  Returns the top entry.
   *  @return the top entry, or null if the stack is empty
   */
  public PageFlowStackEntry peek()
  {
    synchronized (mEntries)
    {
      return mEntries.isEmpty() ? null : mEntries.get(mEntries.size() - 1);
    }
  }

  /**
   *  Returns the entry at the given position, 0 being the bottom.
   *  @param index the position
   *  @return the entry
   */
  public PageFlowStackEntry getEntry(
    int index)
  {
    synchronized (mEntries)
    {
      // Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
      return mEntries.get(index);
    }
  }

  /**
   *  Returns the entry above the bottom one: in a root view port, the top-level bounded
   *  task flow.
   *  @return the second entry, or null if there is none
   */
  public PageFlowStackEntry getSecondEntry()
  {
    synchronized (mEntries)
    {
      // Needs at least two entries; with one or none, the result is null.
      return (mEntries.size() > 1) ? mEntries.get(1) : null;
    }
  }

  /**
   *  Returns the number of entries.
   *  @return size
   */
  public int size()
  {
    synchronized (mEntries)
    {
      return mEntries.size();
    }
  }

  /**
   *  Returns the entries, bottom first.
   *  @param array the array to fill if it is big enough
   *  @return the entries
   */
  public PageFlowStackEntry[] toArray(
    PageFlowStackEntry[] array)
  {
    synchronized (mEntries)
    {
      // As List.toArray: an array that is big enough is filled, and with a spare slot the slot
      // after the last entry is set to null. Otherwise a new array of the same type is returned.
      return mEntries.toArray(array);
    }
  }
}
