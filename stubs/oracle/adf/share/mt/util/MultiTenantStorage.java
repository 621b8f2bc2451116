// Stand-in for Oracle ADF Share's MultiTenantStorage, which keeps one value per tenant of a shared application:
// this host has one tenant, so it keeps one value, created on first use by initialValue().
package oracle.adf.share.mt.util;

/**
 * Holds a value per tenant; subclasses say how the value is created.
 * @param <T> the type of the value
 */
public class MultiTenantStorage<T>
{
  /**
   * Creates the storage; the value is created on first use.
   */
  public MultiTenantStorage()
  {
  }

  /**
   * @return the value, created with {@link #initialValue()} on first use
   */
  public T get()
  {
    synchronized (mLock)
    {
      if (!mInitialized)
      {
        mValue = initialValue();
        mInitialized = true;
      }
      return mValue;
    }
  }

  /**
   * @return the first value; null unless a subclass says otherwise
   */
  protected T initialValue()
  {
    return null;
  }

  private final Object mLock = new Object();
  private boolean mInitialized;
  private T mValue;
}
