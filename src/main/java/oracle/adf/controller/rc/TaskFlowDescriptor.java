package oracle.adf.controller.rc;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes a task flow as a task flow registry lists it: where it is, how it
 * is shown and whether another application may invoke it. Made with a
 * {@link Builder}.
 */
public final class TaskFlowDescriptor implements Serializable
{
  private TaskFlowDescriptor(Builder builder)
  {
    mTaskFlowPath = builder.mTaskFlowPath;
    mTaskFlowId = builder.mTaskFlowId;
    mDisplayName = builder.mDisplayName;
    mDescription = builder.mDescription;
    mTaskFlowType = builder.mTaskFlowType;
    mUsesPageFragments = builder.mUsesPageFragments;
    mLibraryInternal = builder.mLibraryInternal;
    mRemoteInvocable = builder.mRemoteInvocable;
    mTrain = builder.mTrain;
    mInputParameters = builder.mInputParameters == null ?
      Collections.<String, String>emptyMap() :
      Collections.unmodifiableMap(new LinkedHashMap<String, String>(builder.mInputParameters));
  }

  /**
   * @return the name of the document that holds the task flow
   */
  public String getTaskFlowPath()
  {
    return mTaskFlowPath;
  }

  /**
   * @return the id of the task flow inside its document
   */
  public String getTaskFlowId()
  {
    return mTaskFlowId;
  }

  /**
   * @return the name to show for the task flow, or null
   */
  public String getTaskFlowDisplayName()
  {
    return mDisplayName;
  }

  /**
   * @return the description of the task flow, or null
   */
  public String getTaskFlowDescription()
  {
    return mDescription;
  }

  /**
   * @return the kind of task flow, or null
   */
  public String getTaskFlowType()
  {
    return mTaskFlowType;
  }

  /**
   * @return whether the task flow's views are page fragments
   */
  public boolean usesPageFragments()
  {
    return mUsesPageFragments;
  }

  /**
   * @return whether the task flow is internal to its library
   */
  public boolean isLibraryInternal()
  {
    return mLibraryInternal;
  }

  /**
   * @return whether another application may invoke the task flow
   */
  public boolean isRemoteInvocable()
  {
    return mRemoteInvocable;
  }

  /**
   * @return whether the task flow is a train
   */
  public boolean isTrain()
  {
    return mTrain;
  }

  /**
   * @return the input parameters of the task flow, name to value; never null
   */
  public Map<String, String> getInputParameters()
  {
    return mInputParameters;
  }

  /**
   * Collects the values of a descriptor; each setter returns the builder.
   */
  public static final class Builder
  {
    public Builder taskFlowPath(String path)
    {
      mTaskFlowPath = path;
      return this;
    }

    public Builder taskFlowId(String id)
    {
      mTaskFlowId = id;
      return this;
    }

    public Builder taskFlowDisplayName(String displayName)
    {
      mDisplayName = displayName;
      return this;
    }

    public Builder taskFlowDescription(String description)
    {
      mDescription = description;
      return this;
    }

    public Builder taskFlowType(String type)
    {
      mTaskFlowType = type;
      return this;
    }

    public Builder usesPageFragments(boolean usesPageFragments)
    {
      mUsesPageFragments = usesPageFragments;
      return this;
    }

    public Builder libraryInternal(boolean libraryInternal)
    {
      mLibraryInternal = libraryInternal;
      return this;
    }

    public Builder remoteInvocable(boolean remoteInvocable)
    {
      mRemoteInvocable = remoteInvocable;
      return this;
    }

    public Builder train(boolean train)
    {
      mTrain = train;
      return this;
    }

    /**
     * @param inputParameters name to value; copied by {@link #build()}; null
     *                        for none
     */
    public Builder inputParameters(Map<String, String> inputParameters)
    {
      mInputParameters = inputParameters;
      return this;
    }

    /**
     * @return a descriptor with the values set so far
     */
    public TaskFlowDescriptor build()
    {
      return new TaskFlowDescriptor(this);
    }

    private String mTaskFlowPath;
    private String mTaskFlowId;
    private String mDisplayName;
    private String mDescription;
    private String mTaskFlowType;
    private boolean mUsesPageFragments;
    private boolean mLibraryInternal;
    private boolean mRemoteInvocable;
    private boolean mTrain;
    private Map<String, String> mInputParameters;
  }

  private final String mTaskFlowPath;
  private final String mTaskFlowId;
  private final String mDisplayName;
  private final String mDescription;
  private final String mTaskFlowType;
  private final boolean mUsesPageFragments;
  private final boolean mLibraryInternal;
  private final boolean mRemoteInvocable;
  private final boolean mTrain;
  private final Map<String, String> mInputParameters;
  private static final long serialVersionUID = 1L;
}
