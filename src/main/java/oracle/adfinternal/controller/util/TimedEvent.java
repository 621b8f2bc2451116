package oracle.adfinternal.controller.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;

/**
 * Measures one run of an operation and, when its logger logs FINE messages,
 * logs the elapsed time together with the context the caller added (the
 * document, the bean, ...). Events that run inside each other on one thread
 * are kept on a per-thread stack, so that the log shows how they nest.
 * <p>
 * Use: create with {@link LogUtils#createTimedEvent}, add context when
 * {@link #isEnabled()}, then {@link #start()}, {@link #stop()} and, in a
 * finally block, {@link #cleanup()}.
 */
public class TimedEvent
{
  /**
   * The kinds of context information an event carries.
   */
  public enum CONTEXT
  {
    /** The name of a metadata document. */
    DOCUMENT,
    /** The file or URL a metadata document was read from. */
    FILE_NAME,
    /** The id of a task flow template. */
    TEMPLATE_ID,
    /** The id of the task flow being handled. */
    TASK_FLOW_ID,
    /** The name of a managed bean. */
    BEAN_NAME,
    /** The class of a managed bean. */
    BEAN_CLASS,
    /** The scope of a managed bean. */
    BEAN_SCOPE
  }

  /**
   * @param key the kind of event
   * @param logger the logger that reports the event, or null to report nothing
   * @param timer the timer that also measures the operation, or null
   * @param params additional values shown with the event, possibly null
   */
  TimedEvent(TimedEventKey key, ADFLogger logger, Timer timer, Object[] params)
  {
    mKey = key;
    mLogger = logger;
    mTimer = timer;
    mParams = params;
  }

  /**
   * @return whether the event is logged; context needs to be added only then
   */
  public boolean isEnabled()
  {
    return mLogger != null && mLogger.isFine();
  }

  /**
   * Adds context information, shown when the event is logged.
   * @param context the kind of information
   * @param value the value; null values are ignored
   */
  public void addContext(CONTEXT context, Object value)
  {
    if (value != null)
      mContext.put(context, value);
  }

  /**
   * Adds the document, its file and the task flow of a parsing context.
   * @param pc the parsing context, possibly null
   */
  public void addContext(ParsingContext pc)
  {
    if (pc == null)
      return;
    addContext(CONTEXT.DOCUMENT, pc.getDocumentName());
    addContext(CONTEXT.FILE_NAME, pc.getLocation());
    addContext(CONTEXT.TASK_FLOW_ID, pc.getTaskFlowId());
  }

  /**
   * Starts measuring.
   */
  public void start()
  {
    if (mTimer != null)
      mTimer.start();

    mRunning = true;
    if (isEnabled())
    {
      mStack = getStack();
      mDepth = mStack.size();
      mStack.push(this);
    }
    mStart = System.nanoTime();
  }

  /**
   * Stops measuring and logs the elapsed time. Has no effect unless the event
   * is running.
   */
  public void stop()
  {
    if (!mRunning)
      return;

    long elapsed = System.nanoTime() - mStart;
    mRunning = false;
    if (mTimer != null)
      mTimer.stop();

    if (mStack != null)
    {
      removeFromStack();
      log(String.format("%.3f ms", elapsed / 1000000.0));
    }
  }

  /**
   * Ends the event: an event that was started but not stopped (because the
   * operation failed or returned early) is dropped without a time.
   */
  public void cleanup()
  {
    if (mTimer != null)
      mTimer.cleanup();

    if (!mRunning)
      return;

    mRunning = false;
    if (mStack != null)
    {
      removeFromStack();
      log("not completed");
    }
  }

  /**
   * Removes the per-thread stack of running events, at the end of a request.
   */
  static void clearStack()
  {
    sStack.remove();
  }

  private static Deque<TimedEvent> getStack()
  {
    Deque<TimedEvent> stack = sStack.get();
    if (stack == null)
    {
      stack = new ArrayDeque<TimedEvent>();
      sStack.set(stack);
    }
    return stack;
  }

  private void removeFromStack()
  {
    mStack.removeFirstOccurrence(this);
    mStack = null;
  }

  private void log(String result)
  {
    StringBuilder sb = new StringBuilder("ADFc: ");
    for (int i = 0; i < mDepth; i++)
      sb.append("  ");
    sb.append(mKey.getDescription()).append(": ").append(result);

    if (!mContext.isEmpty())
      sb.append(' ').append(mContext);

    if (mParams != null && mParams.length > 0)
    {
      sb.append(" (");
      for (int i = 0; i < mParams.length; i++)
      {
        if (i > 0)
          sb.append(", ");
        sb.append(mParams[i]);
      }
      sb.append(')');
    }
    mLogger.fine(sb.toString());
  }

  private final TimedEventKey mKey;
  private final ADFLogger mLogger;
  private final Timer mTimer;
  private final Object[] mParams;
  private final Map<CONTEXT, Object> mContext = new EnumMap<CONTEXT, Object>(CONTEXT.class);
  private boolean mRunning;
  private long mStart;
  private int mDepth;
  private Deque<TimedEvent> mStack;

  @CodeSharingSafe("MutableStaticField")
  private static final ThreadLocal<Deque<TimedEvent>> sStack = new ThreadLocal<Deque<TimedEvent>>();
}
