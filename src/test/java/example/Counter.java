package example;

import java.io.Serializable;

/**
 * Session-scoped counter of the example application.
 */
public class Counter implements Serializable
{
  public int getCount()
  {
    return mCount;
  }

  public void increment()
  {
    mCount++;
  }

  /**
   * Starts at 0, so the first increment shows 1.
   */
  private int mCount;
  private static final long serialVersionUID = 1L;
}
