package oracle.adf.controller.metadata.provider;

import java.util.List;

/**
 * Names the documents that make up the unbounded task flow of an application.
 */
public interface AdfcResourceNameProvider
{
  /**
   * @return the names of the adfc-config documents
   */
  List<String> getAdfcResourceNames();
}
