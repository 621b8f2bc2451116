/*
 * Loads controller metadata documents from MDS as metadata objects (MOs), parses each into a
 * MetadataResourceXmlImpl, and caches results at two levels: on the MO as a client object under
 * RESOURCE_KEY, and per request in a RequestCache kept in the JSF request map. Read-only lookups
 * run from getResources or getBootstrapResources through the request cache, then
 * loadUnmutableMetadataResources, getMetadataObjects and getMDSCachedResourceOrParse, down to
 * parseResource. Mutable lookups resolve exactly one mutable MO and wrap the parse in
 * MdsMetadataResource. While loading, the MOKeys of each document are recorded in a session-shared
 * MOKeyCache, which detectChanges later checks against the MDS session.
 */
package oracle.adfinternal.controller.metadata.provider.mds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.config.ControllerConfig;
import oracle.adf.controller.config.ControllerProperty;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adf.controller.metadata.provider.MetadataResourceMobile;
import oracle.adf.controller.metadata.provider.ParsingConfig;
import oracle.adf.controller.metadata.provider.ParsingConfigImpl;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.ADFContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.InternalConstants;
import oracle.adfinternal.controller.config.ControllerSystemProperty;
import oracle.adfinternal.controller.metadata.model.mds.MdsMetadataResource;
import oracle.adfinternal.controller.metadata.provider.MOKeyCache;
import oracle.adfinternal.controller.metadata.model.xml.MetadataResourceXmlImpl;
import oracle.adfinternal.controller.metadata.provider.CachingMetadataResourceProvider;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.TimedEvent;
import oracle.adfinternal.controller.util.TimedEventKey;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.diagnostic.DiagnosticValue;
import oracle.adfinternal.controller.util.diagnostic.Dumpable;
import oracle.dfw.dump.DumpWriter;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOKey;
import oracle.mds.core.MOReference;
import oracle.mds.core.MOResolver;
import oracle.mds.core.MetadataNotFoundException;
import oracle.mds.core.MetadataObject;
import oracle.mds.core.ValidationException;
import oracle.mds.core.ValidationType;
import oracle.mds.exception.UnsupportedUpdateException;
import oracle.mds.mopart.MOPart;
import oracle.mds.naming.ReferenceException;
import oracle.mds.persistence.PDocument;

import org.w3c.dom.Document;

/** Provides metadata resources backed by MDS persistence.
 * This implementation parses the metadata grammar into MetadataResource objects and
 * caches the parsed objects on the metadata objects and on the current request.
 *
 * @see oracle.adfinternal.controller.metadata.provider.CachingMetadataResourceProvider
 * @see oracle.adf.controller.metadata.provider.MetadataResource
 */
public class MdsMetadataResourceProvider
  implements CachingMetadataResourceProvider, Dumpable
{
  private static final ADFLogger LOG = LogUtils.createADFLogger(MdsMetadataResourceProvider.class);
  
  /** Whether parsed MDS resources are cached. */
  private boolean mCacheMdsObjects;
  
  /** Whether loaded metadata objects are validated against the grammar. */
  private boolean mMdsValidate;
 
  /** ClientObject key for caching parse MetadataResource objects on MO.*/
  private final static String RESOURCE_KEY = "__adfc.metadata.resource";

  /* =========================================================================
  **  PUBLIC METHODS
  ** =========================================================================
  */
  
  /** Constructor */
  public MdsMetadataResourceProvider()
  {
    super();
    
    Utils.logMethodInvoke(LOG);
    
    // Cache MDS resources by default.
    mCacheMdsObjects =  
      Boolean.parseBoolean(InternalConstants.getSystemProperty(ControllerSystemProperty.MDS_CACHE_ON, "true"));
    
    // The grammar validation flag comes from the controller configuration. reinitialize re-reads
    // it, together with the caching flag.
    mMdsValidate = (Boolean)ControllerConfig.getProperty(ControllerProperty.ENABLE_GRAMMAR_VALIDATION);

    // The non-default setting, caching turned off, is logged at info so it shows at normal log
    // levels. The default is logged only at fine.
    if ( mCacheMdsObjects )
    {
      LOG.fine("CACHE_MDS_OBJECTS_SETTING",    Boolean.toString(mCacheMdsObjects));
    }
    else
    {
      LOG.info("CACHE_MDS_OBJECTS_SETTING",    Boolean.toString(mCacheMdsObjects));
    }
  }
  
  /**
   * Returns a non empty List of MetadataResource instances for the specified resourceName, or
   * an empty List otherwise.
   * @return List of MetadataResource instances
   */
  @Override
  public List<MetadataResource> getResources(String resourceName)
  {
    // Wraps the bare name in a default ParsingConfig, which has no preserve-DOM, mutable or
    // bootstrap flag set by this method.
    ParsingConfig config = new ParsingConfigImpl(resourceName);
    return getResources(config);
  }
  
  /**
   * The request cache is used only when caching is on and preserveDOM is not requested. A
   * preserve-DOM lookup also skips the MO-level cache in getMDSCachedResourceOrParse, so it always
   * reparses.
   */
  private List<MetadataResource> getResources(ParsingConfig config)
  {
    String resourceName = config.getResourceName();
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO, new String[]{resourceName});  
    List<MetadataResource> resources = new LinkedList<MetadataResource>();
    
    try
    {
      if ( LOG.isFiner() )
        LOG.finer(String.format("ADFc: getResources (%s)", resourceName));
        
      if ( mCacheMdsObjects && !(config.isPreserveDOM()) )
      {
        timer.start();
        RequestCache cache = getRequestCache();
        if ( cache != null )
        {
          List<MetadataResource> result = cache.getResources(resourceName);
          
          // The list stored earlier in this request is returned as is, so every caller in the same
          // request shares one list object.
          if ( result != null ) return result;
        
          // The list is filled before it is stored, and an empty result is stored too. A name with
          // no MOs is therefore not resolved again during the same request.
          loadUnmutableMetadataResources(config, resources, false);
          cache.putResources(resourceName, resources);
        }
        else
        {
          // No request map is available, for example outside a JSF request, so each call loads and
          // parses afresh.
          loadUnmutableMetadataResources(config, resources, false);
        }
      }
      else
      {
        loadUnmutableMetadataResources(config, resources, false);
      }
      
      timer.stop();
    }
    finally
    {
      timer.cleanup();
    }
    
    return resources;
  }
  
  /**
   * Uses the same caching pattern as getResources, but loads with the bootstrap flag set and never
   * checks preserveDOM. Entries are keyed by name alone, so in one request whichever of the two
   * lookups runs first fills the entry the other then reads.
   */
  @Override
  public List<MetadataResource> getBootstrapResources(String resourceName)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO, new String[]{resourceName});
    
    List<MetadataResource> result = Collections.emptyList();
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
            
    try
    {
      if ( mCacheMdsObjects )
      {
        timer.start();
        
        RequestCache cache = getRequestCache();
        if ( cache != null )
        {
          result = cache.getResources(resourceName);
          
          if ( result == null  )
          {
            result = loadResources(adfcContext, resourceName);
            cache.putResources( resourceName, result );
          }
        }
        else
        {
          result = loadResources(adfcContext, resourceName);
        }
      }
      else
      {
        result = loadResources(adfcContext, resourceName);
      }
      
      timer.stop();
    }
    finally
    {
        timer.cleanup();
    }
    
    return result;
  }
  
  /**
   * Lazily creates one RequestCache per request and stores it in the JSF request map under a fixed
   * key. Returns null when no request map can be obtained.
   */
  @SuppressWarnings("unchecked")
  private RequestCache getRequestCache()
  {
    RequestCache cache = null;
    Map request = null;
    
    try 
    {
      // Any failure to reach the request map, including errors, is treated as having no request
      // cache.
      request = JsfInterface.getInstance().getRequestMap();
    }
    catch ( Throwable t )
    {
      cache = null;
    }

    try
    {  
      if ( request != null )
      {
        cache = (RequestCache)request.get("oracle.adf.controller.metadataCache");
      
        if ( cache == null )
        {
          cache = new RequestCache();
          request.put("oracle.adf.controller.metadataCache", cache);
        }
      }
    }
    catch ( Exception exp )
    {
      // If reading or casting the entry fails, the entry is overwritten with null. A later call
      // then finds no cache and builds a new one.
      cache = null;
      request.put("oracle.adf.controller.metadataCache", cache);
    }
    
    return cache;
  }
  
  /**
   * Looks in the request map first, then in the session map. A cache found in the session is also
   * put in the request map, so later calls in the same request stop at the first lookup. Because
   * the cache lives in the session, keys recorded in one request can be compared in later ones.
   * Returns null when there is no FacesContext.
   */
  @SuppressWarnings("unchecked")
  private MOKeyCache getMOKeyCache()
  {
    FacesContext context = FacesContext.getCurrentInstance();
    if ( context == null ) 
      return null;
    
    ExternalContext eContext = context.getExternalContext();
    
    Map request = eContext.getRequestMap();
    Object result = request.get("oracle.adf.controller.moKeyCache");
    if ( result instanceof MOKeyCache )
      return (MOKeyCache)result;
    
    Map session = eContext.getSessionMap();
    result = session.get("oracle.adf.controller.moKeyCache");
    if ( result instanceof MOKeyCache )
    {
      request.put("oracle.adf.controller.moKeyCache", result);
      return (MOKeyCache)result;
    }

    MOKeyCache cache = new MOKeyCache();
    session.put("oracle.adf.controller.moKeyCache", cache);
    request.put("oracle.adf.controller.moKeyCache", cache);
    return cache;
  }
  
  /**
   * Loads with a fresh bootstrap ParsingConfig and no wildcard. The context argument is not read
   * here.
   */
  private List<MetadataResource> loadResources(AdfcContext adfcContext, String resourceName)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_GET_RESOURCE);
    try
    {
      timer.start();
      List<MetadataResource> resourceList = new LinkedList<MetadataResource>();
      ParsingConfig config = new ParsingConfigImpl(resourceName);
      config.setBootstrap(true);
      loadUnmutableMetadataResources(config, resourceList, false);
      timer.stop();
      return resourceList;
    }
    finally
    {
      timer.cleanup();
    }
  }
  
  /**
   * Clears the cached copies of the resources stored on the metadata objects
   * and in the request cache.
   * @param resourceName - the name of the resource for which cached copies will be cleared
   * @see oracle.adfinternal.controller.metadata.provider.CachingMetadataResourceProvider#clearCachedVersions(java.lang.String)
   */
  @Override
  public void clearCachedVersions(String resourceName)
  {
    if ( LOG.isFinest() )
      LOG.finest(String.format("ADFc: Clearing cached copies of resources for '%s'", resourceName));

    // This resolves the MOs again, so for names other than the two adfc-config paths, a missing
    // document raises a ControllerException. It can also re-record the document's MOKeys.
    Collection<MetadataObject> mos = getMetadataObjects(resourceName, false);
    for (MetadataObject mo : mos)
    {
      // Removing the client object makes the next lookup of each MO reparse its DOM.
      mo.clearClientObjects(RESOURCE_KEY);
    }
    
    // The per-request list must go too, or getResources would keep returning the old list until
    // the request ends.
    RequestCache cache = getRequestCache();
    if ( cache != null )
      cache.remove(resourceName);
  }
  
  /**
   * Loads the immutable metadata objects for the resource and adds the parsed
   * (or MO-cached) resources to the given list.
   */
  private void loadUnmutableMetadataResources(
    ParsingConfig             config, 
    List<MetadataResource>    resourceList, 
    boolean                   wildcard)
  {
    String resourceName = config.getResourceName();
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO, new String[]{resourceName});
    try
    {
      timer.start();

      if ( LOG.isFine() )
        LOG.fine(String.format("ADFc: loadUnmutableMetadataResources(%s)", resourceName));
      
      // Every caller in this class passes wildcard false. The flag only changes how a missing
      // document is handled in getMetadataObjects.
      Collection<MetadataObject> mos = getMetadataObjects(resourceName, wildcard);

      for (MetadataObject mo : mos)
      {
        
        MetadataResource resource = getMDSCachedResourceOrParse(config, mo);
        // A null here means the MO had no DOM (parseResource logs that and returns null), so that
        // MO contributes nothing to the list.
        if ( resource != null )
        {
          resourceList.add(resource);
        }
      }
      
      timer.stop();
    }
    finally
    {
      timer.cleanup();
    }
  }
     
  @Override
  public void reinitialize() 
  {
    Utils.logMethodInvoke(LOG);
    
    // Re-reads both flags, so a configuration change takes effect without building a new provider.
    // Validation uses the current property value, falling back to its default.
    mCacheMdsObjects = Boolean.parseBoolean(InternalConstants.getSystemProperty(ControllerSystemProperty.MDS_CACHE_ON, "true"));

    String value = ControllerConfig.getCurrentProperty(ControllerProperty.ENABLE_GRAMMAR_VALIDATION);
    mMdsValidate = (Boolean)ControllerConfig.getDefaultedProperty(ControllerProperty.ENABLE_GRAMMAR_VALIDATION, value);
  }
    
  /* =========================================================================
  **  PRIVATE METHODS
  ** =========================================================================
  */

  /** Method for getting an Immutable resource */
  @SuppressWarnings({ "unchecked", "empty-statement" })
  private Collection<MetadataObject> getMetadataObjects(
    String    documentName, 
    boolean   wildcard)
  {
    
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_GET_MO, new String[]{documentName});    
    
    TimedEvent event = LogUtils.createTimedEvent(TimedEventKey.FETCH_METADATA, LOG, timer);
    if ( event.isEnabled() ) event.addContext(TimedEvent.CONTEXT.DOCUMENT, documentName);

    try
    {
      event.start();
      MDSSession session = (MDSSession)ADFContext.findCurrent().getBaseMDSSessionAsObject();
      
      // One document name can resolve to several MOs, and each one becomes a separate resource in
      // the caller's list.
      Collection<MetadataObject> mos = MOResolver.getMetadataObjects(documentName, session);
      // This empty set is immutable. It stays in use only when no MOs were found, in which case
      // the loop below adds nothing to it.
      Set<MOKey> keys = Collections.emptySet();
      
      if ( ( mos == null ) || ( mos.size() == 0 ) )
      {
        mos = Collections.emptyList();
        LOG.warning("NO_MOS_FOUND", documentName);
      }
      else
      {
        keys = new HashSet<MOKey>(mos.size());
        LOG.fine(
            "ADFc: getMetadataObjects(" + documentName + "): " + mos.size() + 
            " MO(s) found by calling MOResolver.getMetadataObjects()." );
      }

      for (MetadataObject mo : mos)
      {
        keys.add(mo.getMOKey());
        
        // A grammar failure raises ValidationException, which is rethrown below as a
        // ControllerException, so one invalid MO fails the whole lookup.
        if ( mMdsValidate )
          mo.validate(session, ValidationType.ALL_VALIDATION);
      }
      
      // Any failure while asking the controller state, such as no current AdfcContext, leaves
      // change detection off for this load.
      boolean shouldDetectChanges = false; 
      try
      {
        AdfcContext adfcContext = AdfcContext.getCurrentInstance();
        shouldDetectChanges = adfcContext.getControllerState().shouldDetectChanges(adfcContext, false);
      }
      catch ( Throwable t ) {};
      
      // Keys are recorded even when the set is empty. detectChanges treats an empty or absent set
      // as changed, so a document that had no MOs is always reported as changed.
      if ( shouldDetectChanges )
      {
        MOKeyCache cache = getMOKeyCache();
        if ( cache != null )
          cache.putMOKeys(documentName, keys);
      }
      
      event.stop();
      return mos;
    }
    catch (ReferenceException ref)
    {
      throw new ControllerException(ref);
    }
    catch (MetadataNotFoundException mnfex)
    {
      // A missing adfc-config at either standard path, or a wildcard lookup, is tolerated: it is
      // logged at fine and falls through to the empty list below. Any other missing name adds
      // diagnostic values to the view ports, reports an incident and throws.
      if ((documentName.equals("/META-INF/adfc-config.xml")) || 
          (documentName.equals("/WEB-INF/adfc-config.xml")) ||
          (wildcard) )
      {
        LOG.fine("ADFc: getMetadataObjects(" + documentName + "): no metadata found");
      }
      else
      {
        ControllerException ce = new ControllerException(
                                        ExceptionKey.METADATA_NOT_FOUND, 
                                        mnfex, 
                                        new Object[] {documentName});
        Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.EXCEPTION_MESSAGE, mnfex.getMessage());
        Utils.addDiagInfoToCurrentViewPort(DiagnosticValue.REQUESTED_RESOURCE_NAME, documentName);
        Utils.addDiagInfoToCurrentRootViewPort(DiagnosticValue.REQUESTED_RESOURCE_NAME, documentName);
        LogUtils.reportIncident(LOG, ce);
        throw ce;
      }
    }
    catch (ValidationException vex)
    {
        throw new ControllerException(vex);
    }
    finally
    {
      event.cleanup();
    }
    // Reached only from the tolerated not-found case, because the try block otherwise either
    // returns or throws.
    LOG.warning("RETURNING_EMPTY_LIST", documentName);
    return Collections.emptyList();
  }

  private MetadataObject getMutableMetadataObject(ParsingConfig config)
  {
    String documentName = config.getResourceName();
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_GET_MO, new String[]{documentName});    
    try
    {
      timer.start();
      MDSSession session = (MDSSession)ADFContext.findCurrent().getBaseMDSSessionAsObject();
      MetadataObject mo = null;
      
      // All MOs for the name are resolved first, so that a name matching several can be rejected
      // before any mutable MO is obtained.
      Collection<MetadataObject> mos = MOResolver.getMetadataObjects(documentName, session);
      if ( mos == null )
        mos = Collections.emptyList();
      
      MOReference moRef = session.getMOReference(documentName); 
      // A mutable lookup supports only a single MO. If more than one matches, a
      // ControllerException carrying the document name is thrown.
      if (mos.size() > 1)
      {
        throw new ControllerException(ExceptionKey.DTRT_NOT_SUPPORTED, null, new Object[]{documentName});
      }
      else if (config.isUseCustomizations()) 
      {
        // The mutable MO includes customizations. isPickUpNewResources is passed through to the
        // MDS session.
        mo = session.getMutableMO(moRef, config.isPickUpNewResources());
      }
      else
      {
        // use a merged customization-less MO
        mo = session.getMutableMO(moRef, null, null, config.isPickUpNewResources());
      }
      
      // Validation happens after the mutable MO is obtained. A failure surfaces as a
      // ControllerException, and no MO is returned.
      if ( mMdsValidate )
        mo.validate(session, ValidationType.ALL_VALIDATION);
      
      timer.stop();
      return mo;
    }
    catch (UnsupportedUpdateException uuex)
    {
      throw new ControllerException(uuex);
    }
    catch (ReferenceException ref)
    {
      throw new ControllerException(ref);
    }
    catch (MetadataNotFoundException mnfex)
    {
        throw new ControllerException(
                        ExceptionKey.METADATA_NOT_FOUND, 
                        mnfex, 
                        new Object[] {documentName});
    }
    catch (ValidationException vex)
    {
        throw new ControllerException(vex);
    }
    finally
    {
      timer.cleanup();
    }
  }
  
  @Deprecated
  public MetadataResource getMutableResource(
    String  resourceName, 
    boolean useCustomizations, 
    boolean skipIntegrityValidation)
  {
    // Forces mutable to true, so getMutableResourceImpl goes through getMutableMetadataObject.
    // pickUpNewResources keeps its builder default.
    ParsingConfig config = new ParsingConfigImpl.Builder()
                                                .resourceName(resourceName)
                                                .useCustomizations(useCustomizations)
                                                .skipIntegrityValidation(skipIntegrityValidation)
                                                .mutable(true)
                                                .build();
    return getMutableResourceImpl(config);
  }
  
  @Deprecated
  public MetadataResource getMutableResource(
    String  resourceName, 
    boolean useCustomizations,
    boolean skipIntegrityValidation, 
    boolean pickUpNewResources)
  {
    // Same as the overload above, but the caller chooses pickUpNewResources. When it is true, the
    // MO-level cache is skipped and the resource is reparsed.
    ParsingConfig config = new ParsingConfigImpl.Builder()
                                     .resourceName(resourceName)
                                     .useCustomizations(useCustomizations)
                                     .skipIntegrityValidation(skipIntegrityValidation)
                                     .pickUpNewResources(pickUpNewResources)
                                     .mutable(true)
                                     .build();
    return getMutableResourceImpl(config);
  }

  @Override
  public MetadataResourceMobile getMobileMutableResource(ParsingConfig config)
  {
    // Set the isMobile flag in the config and call getMutableResourceImpl()
    ParsingConfig mobileConfig = new ParsingConfigImpl(config);
    // Both flags are set on a new ParsingConfigImpl built from the caller's config, not on the
    // caller's object. Mutable is forced so the parse is wrapped in MdsMetadataResource.
    mobileConfig.setMobile(true);
    mobileConfig.setMutable(true);
    
    return getMutableResourceImpl(mobileConfig);
  }
  
  @Override
  public List<MetadataResource> getMetadataResources(ParsingConfig config)
  {
    // A mutable config always yields a one-element list holding a freshly resolved mutable
    // resource and never touches the request cache. Otherwise it takes the cached read-only path.
    if ( config.isMutable() )
    {
      ArrayList<MetadataResource> resources = new ArrayList<MetadataResource>(1);
      resources.add(getMutableResourceImpl(config));
      return resources;
    }

    return getResources(config);
  }
  
  private MetadataResourceXmlImpl getMutableResourceImpl(ParsingConfig config)
  {
    String documentName = config.getResourceName();
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO, new String[]{documentName});
    MetadataResourceXmlImpl resource = null;
    try
    {
      timer.start();
      MetadataObject mo = getMutableMetadataObject(config);
      
      // With pickUpNewResources the MO-level cache is skipped and the DOM is parsed again.
      // parseResource still stores the new result on the MO, replacing the old one.
      if (config.isPickUpNewResources())
      {
        resource = parseResource(config, mo);
      }
      else 
      {
        resource = getMDSCachedResourceOrParse(config, mo);
      }
      
      timer.stop();  
    }
    finally
    {
      timer.cleanup();
    }

    return resource;
  }
  
  @Override
  public boolean detectChanges(List<String> resourceNames)
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    // The checks run in a fixed order: detection enabled, request cache present, not yet checked
    // in this request, key cache present, then per-resource MO keys. Only the last two steps and
    // the final result mark the request as checked.
    if ( !adfcContext.getControllerState().shouldDetectChanges(adfcContext, true) )
      return false;
    
    RequestCache requestCache = getRequestCache();
    // Without a request cache nothing can be marked as checked, so every call in such a request
    // reports a change.
    if ( requestCache == null )
    {
      // assume things changed.
      return true;
    }

    // Once marked, later calls in the same request return false, even if the first check found a
    // change.
    if ( requestCache.hasCheckedForChanges() )
    {
      // don't bother checking multiple times per request.
      return false;
    }
    
    MOKeyCache cache = getMOKeyCache();
    if ( cache == null )
    {
      // no choice, assume things changed.
      return markChangesDetected(true, requestCache);
    }

    MDSSession session = (MDSSession)ADFContext.findCurrent().getBaseMDSSessionAsObject();
    for ( String name : resourceNames )
    {
      // the resource was already loaded into the request cache on this request.
      if ( requestCache.getResources(name) != null )
        continue;
      
      // These are the keys getMetadataObjects recorded the last time this name was loaded with
      // change detection on.
      Set<MOKey> oldKeys = cache.getMOKeys().get(name);
      
      // no keys recorded for this resource, so assume it changed.
      if ( oldKeys == null || oldKeys.isEmpty() )
        return markChangesDetected(true, requestCache);
     
      for ( MOKey key : oldKeys )
      {
        // For example, with names [a, b], where a is already in the request cache and b has keys
        // {k1}: a is skipped, and if k1 has changed the method returns true and marks the request,
        // so a second call in the same request returns false.
        if ( session.hasChanged(key) )
          return markChangesDetected(true, requestCache);
      }
    }


    return markChangesDetected(false, requestCache);
  }
  
  /**
   * Marks the request as checked whatever the result, then returns that result unchanged.
   */
  private boolean markChangesDetected(boolean changesDetected, RequestCache requestCache)
  {
    if ( requestCache != null )
    {
      requestCache.setCheckForChanged(true);
    }
    
    return changesDetected;
  }

  private MetadataResourceXmlImpl getMDSCachedResourceOrParse(
  		ParsingConfig config, 
  		MetadataObject mo)
  {
    if ( LOG.isFinest() )
      LOG.finest(String.format("ADFc: Looking for resource '%s'", config.getResourceName()));

    MetadataResourceXmlImpl resource = null;
    if ( LOG.isFine() )
      LOG.fine("ADFc: getMDSCachedResourceOrParse(" + config.getResourceName() + ")");
    
    // if the resource is in the cache, return it. else parse the resource
    Object clientObject = mo.getClientObject(RESOURCE_KEY);
    // Use cached resource unless we're explicitly preserverDOM
    if (clientObject != null && !(config.isPreserveDOM()))
    {
      // An entry of any other type is logged as severe and ignored. The parse below then replaces
      // it under the same key.
      if (clientObject instanceof MetadataResourceXmlImpl)
      {
        resource = (MetadataResourceXmlImpl)clientObject;
        if ( LOG.isFinest() )
          LOG.finest("ADFc: resource found cached on MO");
      }
      else
      {
        Object[] logParams = {MetadataResourceXmlImpl.class.getName(), clientObject.getClass().getName()};
        LOG.severe("UNEXPECTED_CLIENT_OBJECT_TYPE", logParams);
      }
    }
    
    if (resource == null)
    {
      resource = parseResource(config, mo);
    }
    
    return resource;
  }
  
  private MetadataResourceXmlImpl parseResource(
  		ParsingConfig config, 
  		MetadataObject mo)
  {
    MetadataResourceXmlImpl resource = null;
    // The DOM is read once and handed to the parser, and a null DOM skips parsing entirely.
    Document document = mo.getDocument();
    
    // get the location and customization status of the object
    String location = getLocation(mo);
    boolean isCustomized = isMoCustomized(mo);
    
    if ( LOG.isFine() )
      LOG.fine(String.format("ADFc: parseResource '%s' from location '%s'", config.getResourceName(), location));
    
    if (document != null)
    {
      if ( LOG.isFinest() )
        LOG.finest(String.format("ADFc: Parsing file '%s', location='%s'", config.getResourceName(), location));
      
      // The parsing context carries the document name, the base-part location, the mutable flag
      // and whether any customization part is present. RequestCache.dump later reads the location
      // and customized flag back from it.
      ParsingContext.Builder builder = new ParsingContext.Builder();
      builder.documentName(config.getResourceName())
             .location(location)
             .isMutable(config.isMutable())
             .isCustomized(isCustomized);
      ParsingContext pc = builder.build();
      resource = (MetadataResourceXmlImpl)MetadataResourceXmlImpl.parse(document, config, pc);
      
      if ( config.isMutable() )
      {
        // A mutable parse is wrapped together with its MO. The wrapper, not the bare parse, is
        // what gets cached on the MO and returned.
        resource = new MdsMetadataResource(resource, mo);
      }
      
      if ( LOG.isFinest() )
      {
        StringBuilder sb = new StringBuilder("ADFc: Storing parsed object on Metadata Object");
        // The parsed object is dumped only when it implements Dumpable. Otherwise only the fixed
        // message is logged.
        if ( resource instanceof Dumpable )
        {
          ((Dumpable)resource).dump(sb);
          sb.trimToSize();
        }
        LOG.finest(sb.toString());
      }
      // This store happens on every successful parse, including preserve-DOM and pick-up-new
      // parses, and replaces any earlier entry on this MO.
      mo.setClientObject(RESOURCE_KEY, resource);
    }
    else
    {
      // Nothing is cached when there is no DOM, so the next lookup of this MO tries to parse
      // again.
      LOG.warning("NULL_DOM", config.getResourceName());
    }
    
    return resource;
  }
  
  private String getLocation(MetadataObject mo)
  {
    // the location is taken from the base part of the MO
    String result = null;
    // The first BASE part with a persistence document supplies the location. If no part qualifies,
    // the result stays null.
    for (MOPart part : mo.getParts())
    {
      if (part.getPartType() == MOPart.MOPartType.BASE)
      {
        PDocument pdoc = part.getPDocument();
        if (pdoc != null)
        {
          result = pdoc.getDocumentLocation();
          break;
        }
      }
    }
    
    return result;
  }
  
  private boolean isMoCustomized(MetadataObject mo)
  {
    // the MO is customized if any of its parts is a customization
    boolean result = false;
    // A single CUSTOMIZATION part among the MO's parts is enough to mark it customized, so the
    // loop stops at the first one found.
    for(MOPart part : mo.getParts())
    {
      if(part.getPartType() == MOPart.MOPartType.CUSTOMIZATION)
      {
        result = true;
        break;
      }
    }

    return result;
  }
  
  /* =========================================================================
  **  INNER CLASSES
  ** ========================================================================= */
  private class RequestCache
  {
    /**
     * Maps each resource name to the list returned for it in this request. Empty lists are stored
     * too, so they also count as cache hits.
     */
    private Map<String, List<MetadataResource>> mResources;
    /**
     * Set by markChangesDetected, so detectChanges examines MO keys at most once per request.
     */
    private boolean mCheckForChanges;
    
    public RequestCache()
    {
      mResources = new HashMap<String, List<MetadataResource>>();
    }
    
    public void putResources(String name, List<MetadataResource> resources)
    {
      mResources.put(name, resources);
    }
    
    public List<MetadataResource> getResources(String name)
    {
      return mResources.get(name);
    }
    
    public boolean hasCheckedForChanges()
    {
      return mCheckForChanges;
    }
    
    public void setCheckForChanged(boolean checkForChanges)
    {
      mCheckForChanges = checkForChanges;
    }
    
    public void remove( String name )
    {
      mResources.remove(name);
    }
    
    public void dump(DumpWriter dw)
    {
      // Entries are copied into a TreeMap so the dump lists resource names in sorted order.
      Map<String, List<MetadataResource>> sorted = new TreeMap<String, List<MetadataResource>>();
      
      Set<Map.Entry<String, List<MetadataResource>>> entrySet = mResources.entrySet();
      
      for ( Map.Entry<String, List<MetadataResource>> entry : entrySet )
      {
        sorted.put(entry.getKey(), entry.getValue());
      }
      
      for ( Map.Entry<String, List<MetadataResource>> entry : sorted.entrySet() )
      {
        String resourceName = entry.getKey();
        for ( MetadataResource mr : entry.getValue() )
        {
          ParsingContext pc = mr.getParsingContext();
          String info = "";
          if ( pc != null )
          {
            info = pc.getLocation();
            // A trailing '*' marks a resource whose MO had a customization part. For example, a
            // location L that is customized prints as "name --> L*", and a resource without a
            // parsing context prints an empty location.
            if ( pc.isCustomized() )
            {
              info = info + '*';
            }
          }
          dw.dumpln(String.format("  %s --> %s", resourceName, info));
        }
      }
    }
  }

  @Override
  public void dump(StringBuilder sb) 
  {
    
  }

  @Override
  public void dump(DumpWriter dw) 
  {
    dw.dumpln("Request Cache:");
    // Dumps only the current request's cache. If none exists yet, getRequestCache creates an empty
    // one, and nothing is printed beneath the heading.
    RequestCache cache = getRequestCache();
    if ( cache != null )
      cache.dump(dw);
  }
}
