package example;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bean that numbers its instances, to show when a scope creates one.
 */
public class Stamp implements Serializable
{
  public int getNumber()
  {
    return mNumber;
  }

  public void fail()
  {
    // Thrown so that tests can drive exception handling.
    throw new IllegalStateException("Stamp " + mNumber + " failed on purpose");
  }

  /**
   * The counter is shared by all instances in the class loader and starts at 1. It is never reset,
   * so tests compare numbers rather than expect fixed ones.
   */
  private final int mNumber = sCreated.incrementAndGet();
  private static final AtomicInteger sCreated = new AtomicInteger();
  private static final long serialVersionUID = 1L;
}
