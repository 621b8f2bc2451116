// Stand-in for Oracle MDS's DependencyAnalyzer: base of analyzers that report references between documents.
package oracle.mds.dependency;

import oracle.mds.core.MDSSession;
import oracle.mds.core.MetadataObject;
import oracle.mds.naming.MOName;
import oracle.mds.persistence.PManager;

import org.xml.sax.InputSource;

/**
 * Finds the references of a document to other documents and reports them to a registry.
 */
public abstract class DependencyAnalyzer
{
  /**
   * Analyzes a document given as unparsed source.
   */
  public abstract void analyzeMetadataObject(MOName fromMO, InputSource src, PManager manager,
                                             DependencyRegistry registry);

  /**
   * Analyzes an already parsed metadata object.
   */
  public abstract void analyzeMetadataObject(MetadataObject fromMO, MDSSession session,
                                             DependencyRegistry registry);
}
