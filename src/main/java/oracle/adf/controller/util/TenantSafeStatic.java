package oracle.adf.controller.util;

/**
 * Holder of a value kept in a static field that is safe to share by every
 * tenant of the application.
 *
 * @param <T> the type of the value
 */
public final class TenantSafeStatic<T>
{
  /**
   * @param value the held value
   */
  public TenantSafeStatic(T value)
  {
    mValue = value;
  }

  /**
   * @return the held value
   */
  public T getValue()
  {
    return mValue;
  }

  private final T mValue;
}
