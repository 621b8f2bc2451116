package oracle.adfinternal.controller.state;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.adfinternal.controller.util.JsfInterface;

/**
 *  The session-based scope maps (page flow scopes and view scopes) of the current request.
 *  Each scope is kept in the session map under its session key.  Scopes changed during the
 *  request are stored in the session again when the request ends, so that the container
 *  sees the change.
 */
public class SessionBasedScopes
{
  private final Set<String> mDirtyKeys = new HashSet<String>();

  SessionBasedScopes()
  {
  }

  /**
   *  Returns the scope kept under the given session key.
   *  @param sessionKey the session key of the scope
   *  @return the scope, or null if there is none
   */
  public SessionBasedScopeMap getScope(
    String sessionKey)
  {
    if (sessionKey == null)
      return null;

    Object scope = getSessionMap().get(sessionKey);
    return (scope instanceof SessionBasedScopeMap) ? (SessionBasedScopeMap)scope : null;
  }

  /**
   *  Stores a scope in the session under its session key.
   *  @param scope the scope
   */
  public void addScope(
    SessionBasedScopeMap scope)
  {
    getSessionMap().put(scope.getSessionKey(), scope);
  }

  /**
   *  Removes a scope from the session and clears its contents.
   *  @param scope the scope
   */
  public void removeScope(
    SessionBasedScopeMap scope)
  {
    removeScope(scope.getSessionKey(), true);
  }

  /**
   *  Removes the scope kept under the given session key from the session.
   *  @param sessionKey the session key of the scope
   *  @param release if true the scope's contents are cleared (running their pre-destroy
   *         methods); if false the scope is left intact, e.g. to be stored again under
   *         another key
   */
  public void removeScope(
    String  sessionKey,
    boolean release)
  {
    Object scope = getSessionMap().remove(sessionKey);
    synchronized (mDirtyKeys)
    {
      mDirtyKeys.remove(sessionKey);
    }
    if (release && (scope instanceof SessionBasedScopeMap))
    {
      ((SessionBasedScopeMap)scope).clear();
    }
  }

  void markDirty(
    SessionBasedScopeMap scope)
  {
    synchronized (mDirtyKeys)
    {
      mDirtyKeys.add(scope.getSessionKey());
    }
  }

  /**
   *  Stores the scopes changed during the request in the session again.
   */
  void storeDirtyScopes()
  {
    Map<String, Object> sessionMap = getSessionMap();
    synchronized (mDirtyKeys)
    {
      for (String key : mDirtyKeys)
      {
        Object scope = sessionMap.get(key);
        if (scope != null)
        {
          sessionMap.put(key, scope);
        }
      }
      mDirtyKeys.clear();
    }
  }

  private Map<String, Object> getSessionMap()
  {
    return JsfInterface.getInstance().getSessionMap();
  }
}
