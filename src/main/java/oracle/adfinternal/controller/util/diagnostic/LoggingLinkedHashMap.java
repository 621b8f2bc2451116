package oracle.adfinternal.controller.util.diagnostic;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.Utils;

/**
 * A LinkedHashMap extension that adds logging to interesting places.
 *
 * Note that no additional methods are mapped through from the super class.
 */
public class LoggingLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

  //
  // Attributes
  //
  private static final ADFLogger LOG =
    LogUtils.createADFLogger(LoggingLinkedHashMap.class);
  // Constants
  private static final long serialVersionUID = 1L;


  /**
   * See LinkedHashMap.LinkedHashMap(Map&lt;? extends K,? extends V&gt;);
   */
  public LoggingLinkedHashMap(Map<K, V> map) {
    super(map);
  }  
  
  /**
   * See LinkedHashMap.LinkedHashMap();
   */
  public LoggingLinkedHashMap() {
    super();
  }

  /**
   * See LinkedHashMap.LinkedHashMap(int);
   */
  public LoggingLinkedHashMap(int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * See LinkedHashMap.LinkedHashMap(int, float);
   */
  public LoggingLinkedHashMap(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  /**
   * See LinkedHashMap.LinkedHashMap(int, float, boolean);
   */
  public LoggingLinkedHashMap(int initialCapacity, float loadFactor,
                              boolean accessOrder) {
    // With accessOrder true, get() reorders entries, and reads through get() are not logged.
    super(initialCapacity, loadFactor, accessOrder);
  }

  /**
   * Logs the key and value (existing and new) after calling
   * LinkedHashMap.put().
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
   * Logs the key before calling LinkedHashMap.remove().
   */
  @Override
  public V remove(Object key) {
    Utils.logMethodInvoke(LOG);
    if (key != null) {
      // The message is built and passed on for every non-null key, whatever the level. The logger
      // decides whether it is written.
      LOG.finest(String.format("Remove key '%s'", key.toString()));
    }
    return super.remove(key);
  }

  /**
   * Logs the call before calling LinkedHashMap.clear().
   */
  @Override
  public void clear() {
    Utils.logMethodInvoke(LOG);
    super.clear();
  }
}
