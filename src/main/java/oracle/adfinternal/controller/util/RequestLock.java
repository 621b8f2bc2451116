package oracle.adfinternal.controller.util;

import java.io.Serializable;

/**
 * A lock held by a request, named by its request number, so that one
 * request at a time works on the state of a browser window. The lock state
 * is not serialized: a lock read back from a stream is free.
 */
public class RequestLock
  implements Serializable
{
  /**
   * Creates a free lock.
   */
  public RequestLock()
  {
  }

  /**
   * Acquires the lock for a request, waiting while another request holds it.
   * @param requestNumber the number of the acquiring request
   * @param timeout the longest wait in milliseconds; null to wait until the
   *                lock is free
   * @return true if the request holds the lock now, false if the wait timed
   *         out (or the thread was interrupted)
   */
  public synchronized boolean lock(long requestNumber, Long timeout)
  {
    if (mLocked && mHoldingRequestNumber == requestNumber)
      return true;

    long deadline = (timeout == null) ? 0L : System.currentTimeMillis() + timeout.longValue();
    while (mLocked)
    {
      try
      {
        if (timeout == null)
        {
          wait();
        }
        else
        {
          long remaining = deadline - System.currentTimeMillis();
          if (remaining <= 0L)
            return false;
          wait(remaining);
        }
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        return false;
      }
    }

    mLocked = true;
    mHoldingRequestNumber = requestNumber;
    mAcquiredThreadName = Thread.currentThread().getName();
    return true;
  }

  /**
   * Releases the lock if the request holds it; otherwise does nothing.
   * @param requestNumber the number of the releasing request
   */
  public synchronized void unlock(long requestNumber)
  {
    if (!mLocked || mHoldingRequestNumber != requestNumber)
      return;
    mLocked = false;
    mHoldingRequestNumber = 0L;
    mAcquiredThreadName = null;
    notifyAll();
  }

  /**
   * @return whether some request holds the lock
   */
  public synchronized boolean isLocked()
  {
    return mLocked;
  }

  /**
   * @param requestNumber a request number
   * @return whether that request holds the lock
   */
  public synchronized boolean isLockedByRequest(long requestNumber)
  {
    return mLocked && mHoldingRequestNumber == requestNumber;
  }

  /**
   * @return the number of the request holding the lock; 0 when it is free
   */
  public synchronized long getHoldingRequestNumber()
  {
    return mHoldingRequestNumber;
  }

  /**
   * @return the name of the thread that acquired the lock, or null when it
   *         is free
   */
  public synchronized String getAcquiredThreadName()
  {
    return mAcquiredThreadName;
  }

  private transient boolean mLocked;
  private transient long mHoldingRequestNumber;
  private transient String mAcquiredThreadName;

  private static final long serialVersionUID = 1L;
}
