package oracle.adfinternal.controller.metadata.provider;

import oracle.adf.controller.metadata.provider.MetadataResourceProvider;

/**
 * Metadata resource provider that caches the resources it returns.
 **/
public interface CachingMetadataResourceProvider
                      extends MetadataResourceProvider
{
  /**
   * Clears the cached versions of the given resource.
   *
   * @param resourceName the name of the resource to clear
   */
  public void clearCachedVersions(String resourceName);
}
