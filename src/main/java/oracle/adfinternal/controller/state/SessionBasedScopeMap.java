package oracle.adfinternal.controller.state;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 *  A scope map that is kept in the session under its own session key, so that each scope is
 *  stored (and replicated) on its own.  Subclasses write their map with
 *  {@link #writeScopeMap} which checks the values as the serialization mode asks, and call
 *  {@link #markDirty} whenever the map changes.
 */
public abstract class SessionBasedScopeMap
  extends ScopeMap
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(SessionBasedScopeMap.class);

  // the scope maps being serialized by the current thread
  private static final ThreadLocal<Set<SessionBasedScopeMap>> sSerializing =
    new ThreadLocal<Set<SessionBasedScopeMap>>()
    {
      @Override
      protected Set<SessionBasedScopeMap> initialValue()
      {
        return Collections.newSetFromMap(new IdentityHashMap<SessionBasedScopeMap, Boolean>());
      }
    };

  /** How the values of this scope are checked when the scope is serialized. */
  protected SerializationMode mSerializationMode = SerializationMode.CHECK;

  /**
   *  Returns the key of this scope in the session map.
   *  @return session key
   */
  public abstract String getSessionKey();

  /**
   *  Returns the name of this scope for messages.
   *  @return scope name
   */
  protected abstract String getScopeName();

  /**
   *  Records that the contents of this scope changed in the current request, so that the
   *  scope is stored in the session again when the request ends.
   */
  protected void markDirty()
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    if (adfcContext != null)
    {
      adfcContext.getRequestState().setScopesDirty(true);
      adfcContext.getSessionBasedScopes().markDirty(this);
    }
  }

  /**
   *  Tells whether this scope is already being serialized by the current thread; if not,
   *  records that it now is.  Every call that returns false must be followed by
   *  {@link #recursionCleanup}.
   *  @return true if the scope is already being serialized
   */
  protected boolean alreadySerializing()
  {
    return !sSerializing.get().add(this);
  }

  /**
   *  Records that the serialization of this scope is over.
   */
  protected void recursionCleanup()
  {
    sSerializing.get().remove(this);
  }

  /**
   *  Writes the scope contents.  Unless the serialization mode is NOCHECK, values that
   *  cannot be serialized are left out with a warning; the DEBUG mode serializes each value
   *  on its own to find them, the CHECK mode only looks at the value's class.
   *  @param out the stream
   *  @param scopeMap the scope contents
   *  @throws IOException if writing fails
   */
  protected void writeScopeMap(
    ObjectOutputStream  out,
    Map<String, Object> scopeMap)
      throws IOException
  {
    Map<String, Object> contents;
    synchronized (scopeMap)
    {
      contents = new HashMap<String, Object>(scopeMap);
    }

    if (mSerializationMode != SerializationMode.NOCHECK)
    {
      Iterator<Map.Entry<String, Object>> entries = contents.entrySet().iterator();
      while (entries.hasNext())
      {
        Map.Entry<String, Object> entry = entries.next();
        if (!isSerializable(entry.getValue()))
        {
          LOG.warning("SCOPE_VALUE_NOT_SERIALIZABLE",
                      new Object[] { getScopeName(), entry.getKey() });
          entries.remove();
        }
      }
    }
    out.writeObject(contents);
  }

  /**
   *  Reads the scope contents written by {@link #writeScopeMap}.
   *  @param in the stream
   *  @return a synchronized map with the contents
   *  @throws IOException if reading fails
   *  @throws ClassNotFoundException if a value's class cannot be found
   */
  @SuppressWarnings("unchecked")
  protected Map<String, Object> readScopeMap(
    ObjectInputStream in)
      throws IOException, ClassNotFoundException
  {
    Map<String, Object> contents = (Map<String, Object>)in.readObject();
    return Collections.synchronizedMap(new HashMap<String, Object>(contents));
  }

  private boolean isSerializable(Object value)
  {
    if (value == null)
      return true;
    if (!(value instanceof Serializable))
      return false;
    if (mSerializationMode != SerializationMode.DEBUG)
      return true;

    try
    {
      ObjectOutputStream oos = new ObjectOutputStream(OutputStream.nullOutputStream());
      oos.writeObject(value);
      oos.close();
      return true;
    }
    catch (IOException e)
    {
      if (LOG.isFine())
      {
        LOG.fine("ADFc: serialization check failed in " + getScopeName() + ": " + e);
      }
      return false;
    }
  }
}
