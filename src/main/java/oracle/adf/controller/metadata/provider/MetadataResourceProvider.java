package oracle.adf.controller.metadata.provider;

import java.util.List;

/**
 * Finds and parses the metadata documents of an application.
 */
public interface MetadataResourceProvider
{
  /**
   * @param resourceName the name of a document
   * @return every parsed copy of the document
   */
  List<MetadataResource> getResources(String resourceName);

  /**
   * @param resourceName the name of an adfc-config document
   * @return every parsed copy of the document, read as part of the unbounded
   *         task flow
   */
  List<MetadataResource> getBootstrapResources(String resourceName);

  /**
   * Re-reads the provider's configuration.
   */
  void reinitialize();

  /**
   * @param config what to read and how
   * @return the mutable mobile resource the configuration names
   */
  MetadataResourceMobile getMobileMutableResource(ParsingConfig config);

  /**
   * @param config what to read and how
   * @return the resources the configuration names
   */
  List<MetadataResource> getMetadataResources(ParsingConfig config);

  /**
   * @param resourceNames names of documents read before
   * @return true when any of them has changed since it was read
   */
  boolean detectChanges(List<String> resourceNames);
}
