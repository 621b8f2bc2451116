package oracle.adf.controller.metadata.model;

import oracle.adf.controller.TaskFlowId;

/**
 * Where and how a metadata object was parsed: its document and the location
 * of the document, the task flow it belongs to (null for the unbounded task
 * flow), and whether the result is mutable, customized or mobile. Parse
 * messages use it to name the place of a problem. Instances are immutable;
 * use {@link Builder} to derive changed copies.
 */
public final class ParsingContext
{
  /**
   * The context of the unbounded task flow merged from all bootstrap
   * documents: no single document, no task flow, not mutable.
   */
  public static final ParsingContext UNBOUNDED_PARSING_CONTEXT =
    new ParsingContext(null, null, null, false);

  /**
   * The context shared by every non-mutable parse of
   * <code>/WEB-INF/adfc-config.xml</code>.
   */
  public static final ParsingContext WEB_INF_ADFC_CONFIG_NON_MUTABLE_PARSING_CONTEXT =
    new ParsingContext("/WEB-INF/adfc-config.xml", null, null, false);

  /**
   * @param documentName the name of the document
   * @param taskFlowId   the task flow being parsed, null for the unbounded
   *                     task flow
   * @param isMutable    true if the parsed objects keep their DOM nodes and
   *                     may be changed
   */
  public ParsingContext(String documentName, TaskFlowId taskFlowId, boolean isMutable)
  {
    this(documentName, taskFlowId, null, isMutable);
  }

  /**
   * @param documentName the name of the document
   * @param taskFlowId   the task flow being parsed, null for the unbounded
   *                     task flow
   * @param location     where the document was read from (file, jar, MDS
   *                     location), may be null
   * @param isMutable    true if the parsed objects keep their DOM nodes and
   *                     may be changed
   */
  public ParsingContext(String documentName, TaskFlowId taskFlowId, String location,
                        boolean isMutable)
  {
    this(documentName, taskFlowId, location, isMutable, false, false);
  }

  private ParsingContext(String documentName, TaskFlowId taskFlowId, String location,
                         boolean isMutable, boolean isCustomized, boolean isMobile)
  {
    mDocumentName = documentName;
    mTaskFlowId = taskFlowId;
    mLocation = location;
    mIsMutable = isMutable;
    mIsCustomized = isCustomized;
    mIsMobile = isMobile;
  }

  /**
   * @return the name of the document, or null
   */
  public String getDocumentName()
  {
    return mDocumentName;
  }

  /**
   * @return where the document was read from, or null
   */
  public String getLocation()
  {
    return mLocation;
  }

  /**
   * @return the task flow being parsed, null for the unbounded task flow
   */
  public TaskFlowId getTaskFlowId()
  {
    return mTaskFlowId;
  }

  /**
   * @return true if the parsed objects keep their DOM nodes and may be changed
   */
  public boolean isMutable()
  {
    return mIsMutable;
  }

  /**
   * @return true if the document was read with customizations applied
   */
  public boolean isCustomized()
  {
    return mIsCustomized;
  }

  /**
   * @return true if the document is a mobile document
   *         (<code>adfc-mobile-config</code>)
   */
  public boolean isMobile()
  {
    return mIsMobile;
  }

  /**
   * @return the document name, with the task flow and the location when known
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(String.valueOf(mDocumentName));
    if (mTaskFlowId != null)
      sb.append('#').append(mTaskFlowId.getLocalTaskFlowId());
    if (mLocation != null)
      sb.append(" (").append(mLocation).append(')');
    return sb.toString();
  }

  private final String mDocumentName;
  private final TaskFlowId mTaskFlowId;
  private final String mLocation;
  private final boolean mIsMutable;
  private final boolean mIsCustomized;
  private final boolean mIsMobile;

  /**
   * Builds a {@link ParsingContext}, starting empty or from a copy of another.
   */
  public static class Builder
  {
    /**
     * Starts with no document, no location, no task flow and all flags false.
     */
    public Builder()
    {
    }

    /**
     * Starts with the values of another context.
     * @param pc the context to copy
     */
    public Builder(ParsingContext pc)
    {
      mDocumentName = pc.mDocumentName;
      mTaskFlowId = pc.mTaskFlowId;
      mLocation = pc.mLocation;
      mIsMutable = pc.mIsMutable;
      mIsCustomized = pc.mIsCustomized;
      mIsMobile = pc.mIsMobile;
    }

    /**
     * @param documentName the name of the document
     * @return this builder
     */
    public Builder documentName(String documentName)
    {
      mDocumentName = documentName;
      return this;
    }

    /**
     * @param location where the document was read from
     * @return this builder
     */
    public Builder location(String location)
    {
      mLocation = location;
      return this;
    }

    /**
     * @param taskFlowId the task flow being parsed, null for the unbounded one
     * @return this builder
     */
    public Builder taskFlowId(TaskFlowId taskFlowId)
    {
      mTaskFlowId = taskFlowId;
      return this;
    }

    /**
     * @param isMutable true if the parsed objects may be changed
     * @return this builder
     */
    public Builder isMutable(boolean isMutable)
    {
      mIsMutable = isMutable;
      return this;
    }

    /**
     * @param isCustomized true if customizations were applied
     * @return this builder
     */
    public Builder isCustomized(boolean isCustomized)
    {
      mIsCustomized = isCustomized;
      return this;
    }

    /**
     * @param isMobile true for a mobile document
     * @return this builder
     */
    public Builder isMobile(boolean isMobile)
    {
      mIsMobile = isMobile;
      return this;
    }

    /**
     * @return a new context with the values set on this builder
     */
    public ParsingContext build()
    {
      return new ParsingContext(mDocumentName, mTaskFlowId, mLocation, mIsMutable,
                                mIsCustomized, mIsMobile);
    }

    private String mDocumentName;
    private TaskFlowId mTaskFlowId;
    private String mLocation;
    private boolean mIsMutable;
    private boolean mIsCustomized;
    private boolean mIsMobile;
  }
}
