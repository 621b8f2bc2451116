package oracle.adfinternal.controller.metadata.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.adfinternal.controller.util.ControllerSessionObject;
import oracle.mds.core.MOKey;

/**
 * Caches the mapping of metadata document names to mo keys. Stored in
 * session scope.
 */
@Deprecated
public class MOKeyCache implements ControllerSessionObject, Serializable
{
  /**
   * Adds the mo key.
   * 
   * @param name the name
   * @param key the mo key
   */
  public void putMOKey(String name, MOKey key)
  {
    // The new single-element set replaces any keys already stored for name.
    Set<MOKey> keys = new HashSet<MOKey>(1);
    keys.add(key);
    putMOKeys(name, keys);
    mIsDirty = true;
  }
  
  /**
   * Adds the mo keys.
   * 
   * @param name the name
   * @param keys the keys
   */
  public void putMOKeys(String name, Set<MOKey> keys)
  {
    // safety check for restore
    if (mResourceKeys == null)
    {
      mResourceKeys = new HashMap<String, Set<MOKey>>();
    }
    
    mResourceKeys.put(name, keys);
    mIsDirty = true;
  }
  
  /**
   * Gets the associations of logical name and mo keys.
   * 
   * @return the resource keys.
   */
  public Map<String, Set<MOKey>> getMOKeys()
  {
    // safety check for restore
    if (mResourceKeys == null)
    {
      mResourceKeys = new HashMap<String, Set<MOKey>>();
      mIsDirty = true;
    }
    
    // This returns the live map. Changes made through it do not set the dirty flag.
    return mResourceKeys;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isDirty()
  {
    return mIsDirty;
  }

  /** {@inheritDoc} */
  @Override
  public void resetDirtyState()
  {
    mIsDirty = false;
  }

  /**
   * mResourceKeys is transient, so it is not restored with the object. It is recreated here
   * instead.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();

    // always reset to empty map and dirty to facilitate recalculation
    mResourceKeys = new HashMap<String, Set<MOKey>>();
    // Dirty after restore, with no keys, so detectChanges reports a change for every name until
    // the keys are recorded again.
    mIsDirty = true;
  }

  /** the key cache */
  private transient Map<String, Set<MOKey>> mResourceKeys = new HashMap<String, Set<MOKey>>();
  
  /** the dirty state */
  private transient boolean mIsDirty;

  /** the version id */
  private static final long serialVersionUID = 1L;
}
