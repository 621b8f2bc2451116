package oracle.adfinternal.controller.metadata;

import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.MetadataServiceFactory;
import oracle.adf.controller.metadata.provider.AdfcResourceNameProvider;
import oracle.adf.controller.metadata.provider.MetadataResourceProvider;

/**
 * The internal implementation for the metadata service factory.
 * Includes the default implementation for retrieving metadata service instance.
 */
public class MetadataServiceFactoryImpl implements MetadataServiceFactory {
  /**
   * Returns the default instance of the metadata service.
   *
   * @return the metadata service.
   */
  @Override
  public MetadataService getMetadataService(
    MetadataResourceProvider resourceProvider,
    AdfcResourceNameProvider resNameProvider) {

    return MetadataServiceImpl.createInstance(resourceProvider,
      resNameProvider);
  }
}
