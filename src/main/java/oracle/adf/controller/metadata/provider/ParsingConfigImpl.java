/*
 * Holds the options for reading one metadata resource in plain fields, set through the
 * constructors, the setters or the nested Builder. The Builder writes into a private instance of
 * this class, and build() returns a copy made by the copy constructor, so one builder can produce
 * several independent configs. The copy constructor reads each option through the ParsingConfig
 * getters, except the mobile flag.
 */
package oracle.adf.controller.metadata.provider;

/**
 * Plain {@link ParsingConfig}: customizations apply, integrity is validated,
 * and the resource is neither mutable nor kept with its DOM unless set.
 */
public class ParsingConfigImpl implements ParsingConfig
{
  /**
   * @param resourceName the name of the document to read
   */
  public ParsingConfigImpl(String resourceName)
  {
    mResourceName = resourceName;
  }

  /**
   * @param config the configuration to copy
   */
  public ParsingConfigImpl(ParsingConfig config)
  {
    mResourceName = config.getResourceName();
    mBootstrap = config.isBootstrap();
    mMutable = config.isMutable();
    mPickUpNewResources = config.isPickUpNewResources();
    mPreserveDOM = config.isPreserveDOM();
    mSkipIntegrityValidation = config.isSkipIntegrityValidation();
    mUseCustomizations = config.isUseCustomizations();
    // The mobile flag is read straight from the field, so it is copied only from another
    // ParsingConfigImpl; from any other ParsingConfig it keeps its default of false.
    if (config instanceof ParsingConfigImpl)
      mMobile = ((ParsingConfigImpl)config).mMobile;
  }

  public String getResourceName()
  {
    return mResourceName;
  }

  public boolean isBootstrap()
  {
    return mBootstrap;
  }

  public void setBootstrap(boolean bootstrap)
  {
    mBootstrap = bootstrap;
  }

  public boolean isMutable()
  {
    return mMutable;
  }

  public void setMutable(boolean mutable)
  {
    mMutable = mutable;
  }

  public void setMobile(boolean mobile)
  {
    mMobile = mobile;
  }

  public boolean isPickUpNewResources()
  {
    return mPickUpNewResources;
  }

  public boolean isPreserveDOM()
  {
    return mPreserveDOM;
  }

  public void setPreserveDOM(boolean preserveDOM)
  {
    mPreserveDOM = preserveDOM;
  }

  public boolean isSkipIntegrityValidation()
  {
    return mSkipIntegrityValidation;
  }

  public boolean isUseCustomizations()
  {
    return mUseCustomizations;
  }

  /**
   * Builds a {@link ParsingConfigImpl} step by step.
   */
  public static class Builder
  {
    public Builder resourceName(String resourceName)
    {
      mConfig.mResourceName = resourceName;
      return this;
    }

    public Builder useCustomizations(boolean useCustomizations)
    {
      mConfig.mUseCustomizations = useCustomizations;
      return this;
    }

    public Builder skipIntegrityValidation(boolean skipIntegrityValidation)
    {
      mConfig.mSkipIntegrityValidation = skipIntegrityValidation;
      return this;
    }

    public Builder pickUpNewResources(boolean pickUpNewResources)
    {
      mConfig.mPickUpNewResources = pickUpNewResources;
      return this;
    }

    public Builder mutable(boolean mutable)
    {
      mConfig.mMutable = mutable;
      return this;
    }

    public Builder mobile(boolean mobile)
    {
      mConfig.mMobile = mobile;
      return this;
    }

    public ParsingConfig build()
    {
      // Building copies the builder's instance, so later builder calls leave configs already built
      // unchanged.
      return new ParsingConfigImpl(mConfig);
    }

    /**
     * The cast selects the String constructor; a bare null would match both constructors and fail
     * to compile.
     */
    private final ParsingConfigImpl mConfig = new ParsingConfigImpl((String)null);
  }

  private String mResourceName;
  private boolean mBootstrap;
  private boolean mMutable;
  private boolean mMobile;
  private boolean mPickUpNewResources;
  private boolean mPreserveDOM;
  private boolean mSkipIntegrityValidation;
  /**
   * Customizations apply unless turned off, while every other flag defaults to false.
   */
  private boolean mUseCustomizations = true;
}
