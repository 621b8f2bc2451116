// Stand-in for Oracle MDS's MDSSession: caches parsed documents, hands out mutable copies, detects changes, audits, runs dependency analyzers.
package oracle.mds.core;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.mds.audit.MDSSessionAuditSupport;
import oracle.mds.dependency.DependencyAnalyzer;
import oracle.mds.dependency.DependencyRegistry;
import oracle.mds.exception.UnsupportedUpdateException;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.MOName;
import oracle.mds.naming.ReferenceException;

/**
 * A session on the metadata store. Parsed copies are cached by location and read again when
 * their file's last-modified time moves, so client objects live as long as the file is
 * unchanged.
 */
public class MDSSession
{
  /**
   * @param documentName absolute document name
   * @return a reference to the document (whether or not it exists)
   * @throws ReferenceException if the name is not a valid document name
   */
  public MOReference getMOReference(String documentName)
    throws ReferenceException
  {
    return new MOReference(DocumentName.create(documentName));
  }

  /**
   * @param documentName absolute document name
   * @return the first copy of the document (the web application's file, or the first on the
   *         class path)
   */
  public MetadataObject getMetadataObject(String documentName)
    throws MetadataNotFoundException, ReferenceException, ValidationException
  {
    return MOResolver.getMetadataObjects(documentName, this).iterator().next();
  }

  /**
   * Returns a mutable metadata object over a private deep copy of the document's DOM. The
   * stand-in reads the current file every time, so <code>pickUpNewResources</code> changes
   * nothing.
   * @throws UnsupportedUpdateException if the name resolves to several copies
   */
  public MetadataObject getMutableMO(MOReference ref, boolean pickUpNewResources)
    throws UnsupportedUpdateException, MetadataNotFoundException, ReferenceException,
           ValidationException
  {
    MOName name = ref.getMOName();
    List<MetadataObject> copies = MOResolver.resolve(DocumentName.create(name.getAbsoluteName()),
                                                     this);
    if (copies.size() > 1)
      throw new UnsupportedUpdateException(copies.size() + " copies of " + name +
                                           "; cannot choose one to update");
    return copies.get(0).createMutableCopy();
  }

  /**
   * Returns a mutable metadata object without customizations. The stand-in has no
   * customizations, so the customization arguments must be null and this is the same as
   * {@link #getMutableMO(MOReference, boolean)}.
   */
  public MetadataObject getMutableMO(MOReference ref, Object custConfig, Object custClasses,
                                     boolean pickUpNewResources)
    throws UnsupportedUpdateException, MetadataNotFoundException, ReferenceException,
           ValidationException
  {
    return getMutableMO(ref, pickUpNewResources);
  }

  /**
   * @param key key of a copy read earlier
   * @return true when the copy's file was modified (or removed) since the key was made
   */
  public boolean hasChanged(MOKey key)
  {
    return key == null || key.isStale();
  }

  /**
   * @param componentName the auditing component, such as "ADF"
   * @return the component's audit support; the same object on every call
   */
  public MDSSessionAuditSupport getAuditSupport(String componentName)
  {
    return mAuditSupports.computeIfAbsent(componentName, MDSSessionAuditSupport::new);
  }

  /**
   * Registers an analyzer that {@link #analyzeDependencies} runs.
   */
  public void addDependencyAnalyzer(DependencyAnalyzer analyzer)
  {
    mAnalyzers.add(analyzer);
  }

  /**
   * Runs every registered dependency analyzer over every copy of a document.
   * @param documentName absolute document name
   * @param registry receives the dependencies the analyzers find
   */
  public void analyzeDependencies(String documentName, DependencyRegistry registry)
    throws MetadataNotFoundException, ReferenceException, ValidationException
  {
    for (MetadataObject mo : MOResolver.getMetadataObjects(documentName, this))
    {
      for (DependencyAnalyzer analyzer : mAnalyzers)
        analyzer.analyzeMetadataObject(mo, this, registry);
    }
  }

  /**
   * @return the cached copy at the URL when its file is unchanged, else a freshly read one
   */
  MetadataObject getCachedOrRead(DocumentName name, URL url)
    throws MetadataNotFoundException, ValidationException
  {
    String location = url.toExternalForm();
    synchronized (mObjects)
    {
      MetadataObject mo = mObjects.get(location);
      if (mo == null || !mo.getName().equals(name.getAbsoluteName()) ||
          mo.getMOKey().getLastModified() != MOKey.lastModified(location))
      {
        mo = MOResolver.read(name, url);
        mObjects.put(location, mo);
      }
      return mo;
    }
  }

  private final Map<String, MetadataObject> mObjects = new HashMap<String, MetadataObject>();
  private final Map<String, MDSSessionAuditSupport> mAuditSupports =
    new ConcurrentHashMap<String, MDSSessionAuditSupport>();
  private final List<DependencyAnalyzer> mAnalyzers =
    new CopyOnWriteArrayList<DependencyAnalyzer>();
}
