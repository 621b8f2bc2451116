package oracle.adfinternal.controller.util.diagnostic;

import java.util.HashMap;
import java.util.Map;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.Utils;

/**
 * A HashMap extension that adds logging to interesting places.
 *
 * Note that no additional methods are mapped through from the super class.
 */
public class LoggingHashMap<K, V> extends HashMap<K, V> {

  //
  // Attributes
  //
  private static final ADFLogger LOG =
    LogUtils.createADFLogger(LoggingHashMap.class);
  // Constants
  private static final long serialVersionUID = 1L;

  /**
   * See HashMap.HashMap(Map&lt;? extends K,? extends V&gt;);
   */
  public LoggingHashMap(Map<K, V> map) {
    super(map);
  }  
  
  /**
   * See HashMap.HashMap();
   */
  public LoggingHashMap() {
    super();
  }

  /**
   * See HashMap.HashMap(int);
   */
  public LoggingHashMap(int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * See HashMap.HashMap(int, float);
   */
  public LoggingHashMap(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  /**
   * Logs the call before calling HashMap.clear().
   */
  @Override
  public void clear() {
    Utils.logMethodInvoke(LOG);
    super.clear();
  }
  
  /**
   * Logs the key and value (existing and new) after calling HashMap.put().
   */
  @Override
  public V put(K key, V value) {
    // A replacement is logged only when the earlier value was non-null and FINEST is enabled. New
    // keys and keys that held null are not logged.
    V old = super.put(key, value);
    
    if (old != null) {
      if (LOG.isFinest()) {
        Utils.logMethodInvoke(LOG);
        LOG.finest(String.format("Put key '%s', existing='%s', new='%s'",
                                 key, old, value));
      }
    }
    
    return old;
  }

  /**
   * Logs the key before calling HashMap.remove().
   */
  @Override
  public V remove(Object key) {
    // The method call is logged at every level. The key text is logged only at FINEST, and only
    // for a non-null key. A null key is still removed.
    Utils.logMethodInvoke(LOG);
    if (key != null) {
      if (LOG.isFinest()) {
        LOG.finest(String.format("Remove key '%s'", key.toString()));
      }
    }
    return super.remove(key);
  }
}
