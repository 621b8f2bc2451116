package oracle.adf.controller.metadata;

import oracle.adf.controller.metadata.provider.AdfcResourceNameProvider;
import oracle.adf.controller.metadata.provider.MetadataResourceProvider;

/**
 * Creates the {@link MetadataService} of an application.
 */
public interface MetadataServiceFactory
{
  /**
   * @param provider the provider that reads the documents, or null for the
   *                 configured one
   * @param nameProvider the provider of the adfc-config names, or null for
   *                     the configured one
   * @return the new metadata service
   */
  MetadataService getMetadataService(MetadataResourceProvider provider,
                                     AdfcResourceNameProvider nameProvider);
}
