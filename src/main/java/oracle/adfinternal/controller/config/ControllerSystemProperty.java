package oracle.adfinternal.controller.config;

/**
 * The Java system properties the controller reads, and the default class
 * names used when a provider property is not set.
 */
public enum ControllerSystemProperty
{
  /**
   * Not a property but the default of {@link #METADATA_RESOURCE_PROVIDER_NAME}:
   * the class name of the MDS metadata resource provider.
   */
  DEFAULT_MDS_METADATA_PROVIDER_NAME("oracle.adfinternal.controller.metadata.provider.mds.MdsMetadataResourceProvider"),
  /**
   * Not a property but the default of {@link #RESOURCE_NAME_PROVIDER_NAME}:
   * the class name of the resource name provider that reads the web application.
   */
  DEFAULT_SERVLET_RESOURCE_NAME_PROVIDER("oracle.adfinternal.controller.metadata.provider.ServletResourceNameProvider"),
  /** Whether MDS metadata objects are cached ("true" or "false"). */
  MDS_CACHE_ON("oracle.adf.controller.mdsCacheOn"),
  /** The class name of the metadata resource provider. */
  METADATA_RESOURCE_PROVIDER_NAME("oracle.adf.controller.metadataResourceProvider"),
  /** The class name of the resource name provider. */
  RESOURCE_NAME_PROVIDER_NAME("oracle.adf.controller.resourceNameProvider");

  private ControllerSystemProperty(String propertyName)
  {
    mPropertyName = propertyName;
  }

  /**
   * @return the name of the system property (for the two DEFAULT_ constants,
   *         the default class name)
   */
  public String getPropertyName()
  {
    return mPropertyName;
  }

  private final String mPropertyName;
}
