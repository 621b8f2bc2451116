package oracle.adf.controller.metadata.model.beans;

/**
 * The scope of a managed bean. The constants are spelled as in the
 * <code>managed-bean-scope</code> element and are declared from the shortest
 * lifespan to the longest, so {@link #compareTo} orders scopes by lifespan.
 */
public enum ManagedBeanScopeType
{
  /** Not stored; a new bean each time it is referenced. */
  none(false),
  /** The current request. */
  request(false),
  /** The current request, one per region or declarative component. */
  backingBean(false),
  /** The view: kept while the view port shows the same view. */
  view(true),
  /** The page flow scope of a task flow instance. */
  pageFlow(true),
  /** The HTTP session. */
  session(true),
  /** The application. */
  application(false);

  private ManagedBeanScopeType(boolean serializable)
  {
    mSerializable = serializable;
  }

  /**
   * @return the lifespan rank of the scope: 0 for {@link #none}, larger for
   *         longer lived scopes
   */
  public int getLifespan()
  {
    return ordinal();
  }

  /**
   * @return true if beans of this scope are kept in the HTTP session and so
   *         must be serializable (for failover)
   */
  public boolean isSerializable()
  {
    return mSerializable;
  }

  private final boolean mSerializable;
}
