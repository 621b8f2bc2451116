package oracle.adf.controller.metadata.model;

/**
 * Whether a task flow may be invoked by URL: the element inside its
 * <code>visibility</code>, or none.
 */
public enum VisibilityType
{
  /** No setting; the element is absent. */
  UNSET(null),
  /** <code>url-invoke-allowed</code> */
  ALLOWED("url-invoke-allowed"),
  /** <code>url-invoke-disallowed</code> */
  DISALLOWED("url-invoke-disallowed");

  private VisibilityType(String name)
  {
    mName = name;
  }

  /**
   * @return the element name in the metadata document, or null for
   *         {@link #UNSET}
   */
  public String getName()
  {
    return mName;
  }

  private final String mName;
}
