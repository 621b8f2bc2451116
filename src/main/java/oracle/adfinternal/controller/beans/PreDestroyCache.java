package oracle.adfinternal.controller.beans;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The managed beans of one scope map that have a <code>@PreDestroy</code>
 * method, by bean name, with the name of that method. A scope map that holds
 * such a cache runs those methods when it is cleared.
 */
public final class PreDestroyCache
  implements Serializable
{
  /**
   * Creates an empty cache.
   */
  PreDestroyCache()
  {
  }

  /**
   * Records the <code>@PreDestroy</code> method of a bean.
   * @param beanName the name of the bean in its scope
   * @param methodName the name of its <code>@PreDestroy</code> method
   */
  void put(String beanName, String methodName)
  {
    mMethodNames.put(beanName, methodName);
  }

  /**
   * @param beanName the name of a bean in the scope
   * @return the name of its <code>@PreDestroy</code> method, or null if none
   *         was recorded
   */
  String getMethodName(String beanName)
  {
    return mMethodNames.get(beanName);
  }

  private final ConcurrentMap<String, String> mMethodNames = new ConcurrentHashMap<String, String>();

  private static final long serialVersionUID = 1L;
}
