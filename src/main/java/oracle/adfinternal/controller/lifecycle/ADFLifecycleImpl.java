package oracle.adfinternal.controller.lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import oracle.adf.controller.internal.PreNavigateEventProvider;
import oracle.adf.controller.v2.lifecycle.PagePhaseEvent;
import oracle.adf.controller.v2.lifecycle.PagePhaseListener;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * The ADF page lifecycle of the application: the page phase listeners,
 * registered by id and told about each phase in an order that honours the
 * before/after ids they were registered with, and the provider of the
 * pre-navigate event.
 */
public final class ADFLifecycleImpl
{
  private ADFLifecycleImpl()
  {
  }

  /**
   * @return the lifecycle of the application
   */
  public static ADFLifecycleImpl getInstanceImpl()
  {
    return sInstance;
  }

  /**
   * Registers a page phase listener.
   *
   * @param listener the listener
   * @param id the id of the listener
   * @param beforeIds ids of listeners this one runs before, or null; ids
   *        that are not registered are ignored
   * @param afterIds ids of listeners this one runs after, or null; ids
   *        that are not registered are ignored
   */
  public synchronized void addPagePhaseListener(PagePhaseListener listener, String id,
                                                Set<String> beforeIds, Set<String> afterIds)
  {
    mEntries.add(new Entry(listener, id, beforeIds, afterIds));
    // The order is rebuilt on every registration and published as a new unmodifiable list, so
    // beforePhase and afterPhase can iterate it without taking the lock.
    mOrderedListeners = order(mEntries);
  }

  /**
   * @param id the id of a listener
   * @return the listener registered with that id, or null
   */
  public synchronized PagePhaseListener getPagePhaseListener(String id)
  {
    for (Entry entry : mEntries)
    {
      // With duplicate ids, the listener registered first is returned.
      if (entry.mId.equals(id))
        return entry.mListener;
    }
    return null;
  }

  /**
   * @param provider the provider of the pre-navigate event
   */
  public void setPreNavigateEventProvider(PreNavigateEventProvider provider)
  {
    mPreNavigateEventProvider = provider;
  }

  /**
   * @return the provider of the pre-navigate event, or null when none is set
   */
  public PreNavigateEventProvider getPreNavigateEventProvider()
  {
    return mPreNavigateEventProvider;
  }

  /**
   * Tells every page phase listener, in order, that a phase begins.
   *
   * @param event the phase
   */
  public void beforePhase(PagePhaseEvent event)
  {
    for (PagePhaseListener listener : mOrderedListeners)
      listener.beforePhase(event);
  }

  /**
   * Tells every page phase listener, in order, that a phase ended.
   *
   * @param event the phase
   */
  public void afterPhase(PagePhaseEvent event)
  {
    for (PagePhaseListener listener : mOrderedListeners)
      listener.afterPhase(event);
  }

  /**
   * Orders the listeners: each one comes after every listener it must
   * follow, and otherwise in the order of registration.
   */
  private static List<PagePhaseListener> order(List<Entry> entries)
  {
    List<Entry> remaining = new ArrayList<Entry>(entries);
    List<PagePhaseListener> ordered = new ArrayList<PagePhaseListener>(entries.size());
    while (!remaining.isEmpty())
    {
      Entry next = null;
      for (Entry candidate : remaining)
      {
        // The first entry in registration order that follows no remaining entry goes next, so
        // registration order decides wherever the ids do not. For example, A registered with after
        // id B, then B registered, gives the order B, A.
        if (mustFollow(candidate, remaining) == null)
        {
          next = candidate;
          break;
        }
      }
      if (next == null)
      {
        // each remaining listener must follow another one: going back from
        // the first one as many times as there are listeners ends in a cycle
        next = remaining.get(0);
        for (int i = 0; i < remaining.size(); i++)
        {
          // mustFollow never returns null here, because no remaining entry was free to go next.
          next = mustFollow(next, remaining);
        }
        LOG.warning("ADFc: The before/after ids of the page phase listeners form a cycle; " +
                    next.mId + " runs first of the listeners in the cycle");
      }
      // Removing the chosen entry frees any entry that only had to follow it; entries already
      // ordered no longer constrain the rest.
      remaining.remove(next);
      ordered.add(next.mListener);
    }
    return Collections.unmodifiableList(ordered);
  }

  // Returns the first of the others that the entry must follow, or null
  private static Entry mustFollow(Entry entry, List<Entry> others)
  {
    for (Entry other : others)
    {
      // Only entries still remaining count, so ids that are not registered, or already ordered,
      // place no constraint; an id naming the entry itself is ignored.
      if (other != entry &&
          (other.mBeforeIds.contains(entry.mId) || entry.mAfterIds.contains(other.mId)))
        return other;
    }
    return null;
  }

  private static final class Entry
  {
    Entry(PagePhaseListener listener, String id, Set<String> beforeIds, Set<String> afterIds)
    {
      mListener = listener;
      mId = id;
      // Null sets become empty ones, so mustFollow needs no null checks.
      mBeforeIds = (beforeIds == null) ? Collections.<String>emptySet() : beforeIds;
      mAfterIds = (afterIds == null) ? Collections.<String>emptySet() : afterIds;
    }

    final PagePhaseListener mListener;
    final String mId;
    final Set<String> mBeforeIds;
    final Set<String> mAfterIds;
  }

  private final List<Entry> mEntries = new ArrayList<Entry>();
  private volatile List<PagePhaseListener> mOrderedListeners = Collections.emptyList();
  private volatile PreNavigateEventProvider mPreNavigateEventProvider;

  private static final ADFLifecycleImpl sInstance = new ADFLifecycleImpl();

  private static final ADFLogger LOG = LogUtils.createADFLogger(ADFLifecycleImpl.class);
}
