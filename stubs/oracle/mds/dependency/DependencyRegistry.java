// Stand-in for Oracle MDS's DependencyRegistry: receives the dependencies an analyzer finds.
package oracle.mds.dependency;

import oracle.mds.naming.Id;
import oracle.mds.naming.MOName;

/**
 * Receives dependencies found by a {@link DependencyAnalyzer}.
 */
public interface DependencyRegistry
{
  /**
   * Records that an element of one document refers to an element of another.
   * @param fromMO the referring document
   * @param fromId the referring element
   * @param toMO the referenced document
   * @param toId the referenced element
   */
  void registerDependency(MOName fromMO, Id fromId, MOName toMO, Id toId);
}
