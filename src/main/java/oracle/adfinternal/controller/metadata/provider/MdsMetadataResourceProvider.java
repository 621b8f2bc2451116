package oracle.adfinternal.controller.metadata.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.config.ControllerConfig;
import oracle.adf.controller.config.ControllerProperty;
import oracle.adf.controller.internal.metadata.mds.MdsMetadataResource;
import oracle.adf.controller.internal.metadata.provider.MetadataResource;
import oracle.adf.controller.internal.metadata.provider.MetadataResourceProvider;
import oracle.adf.controller.internal.metadata.provider.MutableMetadataResource;
import oracle.adf.controller.internal.metadata.xml.MetadataResourceXmlImpl;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.ADFContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.InternalConstants;
import oracle.adfinternal.controller.config.ControllerSystemProperty;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOKey;
import oracle.mds.core.MOReference;
import oracle.mds.core.MOResolver;
import oracle.mds.core.MetadataNotFoundException;
import oracle.mds.core.MetadataObject;
import oracle.mds.core.ValidationException;
import oracle.mds.core.ValidationType;
import oracle.mds.exception.UnsupportedUpdateException;
import oracle.mds.naming.ReferenceException;

import org.w3c.dom.Document;

/**
 * Implementation of the MetadataResourceProvider interface that uses MDS for
 * resource loading.
 **/
@Deprecated
public class MdsMetadataResourceProvider implements MetadataResourceProvider
{
  /**
   * Creates an mds resource provider.
   */
  public MdsMetadataResourceProvider()
  {
    if(mCacheMdsObjects)
    {
      LOG.fine("CACHE_MDS_OBJECTS_SETTING",
               Boolean.toString(mCacheMdsObjects));
    }
    else
    {
      // Caching off is logged at info and caching on at fine, so the non-default setting shows up
      // at normal log levels.
      LOG.info("CACHE_MDS_OBJECTS_SETTING",
               Boolean.toString(mCacheMdsObjects));
    }
  }

  /**
   * Retrieve and loads the resource from the underlying resource repository.
   *
   * @param resourceName the name of the resource to load.
   * @return the list of metadata resources, empty if no resource can be loaded.
   **/
  public List<? extends MetadataResource> getResources(String resourceName)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO,
                                    resourceName);
    List<MetadataResourceXmlImpl> resources = 
      new LinkedList<MetadataResourceXmlImpl>();
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    try
    {
      if(mCacheMdsObjects)
      {
        timer.start();
        RequestCache cache = getRequestCache();
        if (cache != null)
        {
          // The cached list is returned as-is. The list put below is the same instance returned to
          // this caller, so both share it for the rest of the request.
          List<? extends MetadataResource> result = cache.getResources(resourceName);
          if (result != null)
          {
            return result;
          }
          loadUnmutableMetadataResources(adfcContext, resourceName, resources, false);
          // Bootstrap and normal loads use the same request cache keys, so whichever runs first in
          // a request supplies the other.
          cache.putResources(resourceName, resources);
        }
        else 
        {
          // In case of some failures, we dont have access to HTTP Request Map.
          loadUnmutableMetadataResources(adfcContext, resourceName, resources, false);
        }
      }
      else
      {
        // cacheMdsObjects flag is off
        loadUnmutableMetadataResources(adfcContext, resourceName, resources, false);
      }

      // stop is reached only when no cached result was returned. cleanup always runs.
      timer.stop();
    }
    finally
    {
      timer.cleanup();
    }

    return resources;
  }

  /**
   * {@inheritDoc}
   */
  public List<? extends MetadataResource> getBootstrapResources(String resourceName)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO,
                                    resourceName);
    List<? extends MetadataResource> result = Collections.emptyList();
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    try
    {
      if(mCacheMdsObjects)
      {
        timer.start();
        RequestCache cache = getRequestCache();
        if (cache != null)
        {
          result = cache.getResources(resourceName);
          if (result == null)
          {
            // not in cache parse it and put it in the cache.
            result = loadResources(adfcContext, resourceName);
            cache.putResources(resourceName, result);
          }
        }
        else 
        {
          // In case of some failures, we dont have access to HTTP Request Map.
          result = loadResources(adfcContext, resourceName);
        }
      }
      else
      {
        // cacheMdsObjects flag is off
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
   * Gets the request cache.
   * @return the request cache, <code>null</code> if the cache cannot be accessed
   */
  private RequestCache getRequestCache()
  {
    RequestCache cache = null;
    Map request = JsfInterface.getInstance().getRequestMap();
    // the request map might not be there in some failure scenarios
    // also account for permission issues.
    try
    {
      if(request != null)
      {
        // One RequestCache lives per request under this key, created on first access.
        cache = (RequestCache) request.get("oracle.adf.controller.metadataCache");
        if(cache == null)
        {
          cache = new RequestCache();
          request.put("oracle.adf.controller.metadataCache", cache);
        }
      }
    }
    catch (Exception exp)
    {
      cache = null;
      request.put("oracle.adf.controller.metadataCache", cache);
    }
    return cache;
  }

  /**
   * Gets the MO key cache. The cache will be stored in the session and mapped in the request map
   * for quick access. <code>null</code> is returned if no current instance is available.
   * 
   * @return the key map.
   */
  private MOKeyCache getMOKeyCache()
  {
    FacesContext context = FacesContext.getCurrentInstance();
    if(context == null)
    {
      return null;
    }
    ExternalContext eContext = context.getExternalContext();
    Map request = eContext.getRequestMap();
    // The request map mirrors the session entry so later calls in the request skip the session
    // lookup. A value of another type under the key is ignored and replaced.
    Object result = request.get("oracle.adf.controller.moKeyCache");
    if (result != null && result instanceof MOKeyCache)
    {
      return (MOKeyCache)result;
    }
    
    Map session = eContext.getSessionMap();
    result = session.get("oracle.adf.controller.moKeyCache");
    if (result != null && result instanceof MOKeyCache)
    {
      request.put("oracle.adf.controller.moKeyCache", result);
      return (MOKeyCache)result;
    }
    
    // no cache yet create new one.
    MOKeyCache cache = new MOKeyCache();
    // The session entry owns the cache across requests. The request entry only points at the same
    // instance.
    session.put("oracle.adf.controller.moKeyCache", cache);
    request.put("oracle.adf.controller.moKeyCache", cache);
    return cache;
  }

  private List<? extends MetadataResource> loadResources(
      AdfcContext adfcContext, String resourceName)
  {
    Timer timer = 
      LogUtils.getTimer(ControllerTimerDef.METADATA_GET_RESOURCE);
    try
    {
      timer.start();
      
      List<MetadataResourceXmlImpl> resourceList = 
        new LinkedList<MetadataResourceXmlImpl>();
      loadUnmutableMetadataResources(adfcContext, resourceName, resourceList, false);
      
      timer.stop();
      return resourceList;
    }
    finally
    {
      timer.cleanup();
    }
  }
  
  /**
   * Retrieve and loads the unmutable metadata resources out of MDS
   * @param adfcContext current adfc context
   * @param resourceName the name of the resource
   * @param resourceList list that is populated with the loaded resources
   * @param wildcard <code>true</code> if the wildcard will be used for
   *          locating a resource and it is possible that a metadata document is
   *          not found. In this case a file can be missing and no exception
   *          should be thrown.
   */
  private void loadUnmutableMetadataResources(AdfcContext adfcContext, 
                                              String resourceName,
                                              List<MetadataResourceXmlImpl> resourceList,
                                              boolean wildcard)
  {
    Timer timer = 
      LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO, resourceName);
    try
    {
      timer.start();

      Collection<MetadataObject> mos = getMetadataObjects(adfcContext,
                                                 resourceName, mMdsValidate, wildcard);
      for(MetadataObject mo : mos)
      {
        // Immutable loads always validate the root element and never skip integrity validation.
        MetadataResourceXmlImpl resource = getMDSCachedResourceOrParse(resourceName, mo, true, false, false);
        if(resource != null)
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
  
  /**
   * Reinitializes the metadata system. This method has to be called when the
   * internal state of the service changes.
   **/
  public void reinitialize()
  {
    // Re-reads the cache flag from the system property, defaulting to true, and the grammar
    // validation flag from the current controller configuration.
    mCacheMdsObjects = 
      Boolean.parseBoolean(InternalConstants.getSystemProperty(ControllerSystemProperty.MDS_CACHE_ON, "true"));
    String value = 
      ControllerConfig.getCurrentProperty(ControllerProperty.ENABLE_GRAMMAR_VALIDATION);
    mMdsValidate =
      (Boolean)ControllerConfig.getDefaultedProperty(ControllerProperty.ENABLE_GRAMMAR_VALIDATION,
                                                     value);
  }

  /**
   * Gets the metadata objects using MDS.
   *
   * @param adfcContext current adfc context
   * @param documentName the document name to look for.
   * @param validate <code>true</code> if the document
   * should be validated or <code>false</code> if the validation
   * should be skipped.
   * @param wildcard true if the MDS wildcard is used and file requested can
   * be missing
   * @return the metadata objects matching the wild card pattern.
   */
  private Collection<MetadataObject> getMetadataObjects(AdfcContext adfcContext,
                                                        final String documentName,
                                                        boolean validate, 
                                                        boolean wildcard)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_GET_MO,
                                    documentName);
    try
    {
      timer.start();
      MDSSession session = (MDSSession)ADFContext.findCurrent().getBaseMDSSessionAsObject();
      Collection<MetadataObject> mos = MOResolver.getMetadataObjects(documentName, session);
      // The immutable empty set is safe here because the loop below adds nothing when mos was
      // null.
      Set<MOKey> keys = Collections.emptySet();
      if (mos == null)
      {
        mos = Collections.emptyList();
      }
      else
      {
        keys = new HashSet<MOKey>(mos.size());
      }
      
      // A ValidationException thrown below escapes before putMOKeys, so the keys for a document
      // that fails validation are not recorded.
      for (MetadataObject mo : mos)
      {
        keys.add(mo.getMOKey());
        if(validate)
        {
          ValidationType[] validationType =
          { ValidationType.ALL_VALIDATION };
          mo.validate(session, validationType);
        }
      }
      
      // Keys are recorded only when change detection is active. They are stored even when empty,
      // and detectChanges treats an empty set as a change.
      if (adfcContext.getControllerState().shouldDetectChanges(adfcContext, false))
      {
        MOKeyCache cache = getMOKeyCache();
        if (cache != null)
        {
          cache.putMOKeys(documentName, keys);
        }
      }
      timer.stop();
      return mos;
    }
    catch(ReferenceException ref)
    {
      throw new ControllerException(ref);
    }
    catch(MetadataNotFoundException mnfex)
    {
      // NOTE: we skip metadata warning for the following url's since
      //       it is perfectly fine, not to have a controller metadata
      if(!documentName.equals("/META-INF/adfc-config.xml") && 
         !documentName.equals("/WEB-INF/adfc-config.xml") &&
         !wildcard)
      {
        throw new ControllerException(ExceptionKey.METADATA_NOT_FOUND, mnfex, documentName);
      }
      else
      {
        LOG.fine("ADFc: no metadata found for " + documentName);
      }
    }
    catch(ValidationException vex)
    {
      throw new ControllerException(vex);
    }
    finally
    {
      timer.cleanup();
    }
    return Collections.emptyList();
  }

  /**
   * Gets a mutable metadata object that is defined by the given logical name.
   * 
   * @return the metadata object.
   */
  private MetadataObject getMutableMetadataObject(final String documentName,
                                                  final boolean useCustomizations, 
                                                  final boolean pickUpNewResources)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_GET_MO,
                                    documentName);
    try
    {
      timer.start();
      MDSSession session = (MDSSession)ADFContext.findCurrent().getBaseMDSSessionAsObject();
      MetadataObject mo = null;
          
      Collection<MetadataObject> mos = MOResolver.getMetadataObjects(documentName, session);
      if(mos == null)
      {
        mos = Collections.emptyList();
      }
      // More than one metadata object for a name cannot be edited as one mutable resource, so this
      // is rejected before the mutable MO is fetched.
      if(mos.size() > 1)
      {
        throw new ControllerException(ExceptionKey.DTRT_NOT_SUPPORTED, null, 
                                      documentName);
      }

      MOReference moRef = session.getMOReference(documentName);
      if(useCustomizations)
      {
        mo = session.getMutableMO(moRef, pickUpNewResources);
      }
      else
      {
        mo = session.getMutableMO(moRef, null, null, pickUpNewResources);
      }
      // Validation runs on the resolved metadata objects, not on the mutable mo returned.
      if(mMdsValidate)
      {
        for(MetadataObject m : mos)
        {
          ValidationType[] validationType =
          { ValidationType.ALL_VALIDATION };
          m.validate(session, validationType);
        }
      }
      timer.stop();
      return mo;
    }
    catch(UnsupportedUpdateException uuex)
    {
      throw new ControllerException(uuex);
    }
    catch(ReferenceException ref)
    {
      throw new ControllerException(ref);
    }
    catch(MetadataNotFoundException mnfex)
    {
      throw new ControllerException(ExceptionKey.METADATA_NOT_FOUND, mnfex,
                                    documentName);
    }
    catch(ValidationException vex)
    {
      throw new ControllerException(vex);
    }
    finally
    {
      timer.cleanup();
    }
  }

  /**
   * {@inheritDoc}
   * @deprecated
   */
  @Deprecated
  public MutableMetadataResource getMutableResource(String resourceName,
                                                    boolean useCustomizations,
                                                    boolean skipIntegrityValidation)
  {
    return getMutableResource(resourceName, useCustomizations, skipIntegrityValidation, false);
  }

  /**
   * Retrieve and loads the resource from the underlying resource repository.
   *
   * @param resourceName the name of the resource to load.
   * @param useCustomizations If <code>true</code> the customization layer is
   *          used for retrieving the mutable resource.
   * @param skipIntegrityValidation If <code>false</code> an integrity
   *          validation is performed to ensure that the metadata resource was
   *          correctly loaded.
   * @param pickUpNewResources If <code>true</code> the resource is always
   *          parsed again instead of using a cached client object.
   * @return the metadata resource or null if no resource can be loaded.
   **/
  public MutableMetadataResource getMutableResource(String resourceName,
                                                    boolean useCustomizations,
                                                    boolean skipIntegrityValidation,
                                                    boolean pickUpNewResources)
  {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_LOAD_MO,
                                    resourceName);
    MetadataResourceXmlImpl mutableResource = null;
    try
    {
      timer.start();
      
      MetadataObject mo = 
        getMutableMetadataObject(resourceName, useCustomizations, pickUpNewResources);
      // pickUpNewResources bypasses the client object and always parses. The new result replaces
      // the stored client object.
      if (pickUpNewResources)
      {
        // Root element validation is done only when customizations are not used.
        mutableResource = parseResource(resourceName, mo, !useCustomizations, skipIntegrityValidation, true);
      }
      else
      {
        mutableResource = getMDSCachedResourceOrParse(resourceName, mo, !useCustomizations, skipIntegrityValidation, true); 
      }
      timer.stop();
    }
    finally
    {
      timer.cleanup();
    }

    // The cast through Object is needed because MetadataResourceXmlImpl is not statically a
    // MutableMetadataResource.
    return (MutableMetadataResource)(Object)mutableResource;
  }
  
  public boolean detectChanges(List<String> resourceNames)
  {
    boolean result = false;
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    
    // only do this when needed
    if (!adfcContext.getControllerState().shouldDetectChanges(adfcContext, true))
    {
      return result;
    }
    
    RequestCache requestCache = getRequestCache();
    if (requestCache == null)
    {
      // no caching return true.
      return true;
    }
    
    if (requestCache.hasCheckedForChanges())
    {
      // already checked within this request.
      return false;
    }
    
    MOKeyCache cache = getMOKeyCache();
    if (cache == null)
    {
      // no cache it has changed
      return markChangesDetected(true, requestCache);
    }
    
    MDSSession session = (MDSSession)ADFContext.findCurrent().getBaseMDSSessionAsObject();
    for (String name : resourceNames)
    {
      // A name already loaded into the request cache in this request is treated as unchanged, so
      // session.hasChanged is skipped for it.
      if (requestCache.getResources(name) != null)
      {
        // a resource requested in this request has no changes
        continue;
      }
      
      // A missing or empty key set counts as a change. This happens after the session cache was
      // deserialized, which empties it, or after an earlier load recorded no documents.
      Set<MOKey> oldKeys = cache.getMOKeys().get(name);
      if (oldKeys == null || oldKeys.isEmpty())
      {
        return markChangesDetected(true, requestCache);
      }
      else
      {
        // check for invalid keys.
        for (MOKey key : oldKeys)
        {
          if (session.hasChanged(key))
          {
            return markChangesDetected(true, requestCache);
          }
        }
      }
    }
    
    // set the check for changes to true to avoid further checks.
    return markChangesDetected(false, requestCache); 
  }

  /**
   * Always records that the check ran, even when changes were found, so a second detectChanges
   * call in the same request returns false rather than true again.
   */
  private boolean markChangesDetected(boolean changesDetected, RequestCache requestCache)
  {
    if (requestCache != null)
    {
      requestCache.setCheckForChanged(true);
    }
    return changesDetected;
  }
  
  /**
   * Checks if the metadata resource has already been cached for the
   * MetadataObject mo. If the object is not in the system cache the
   * resource is parsed.
   *
   * @param resourceName
   *          the resource name.
   * @param mo
   *          the metadata object
   * @return returns the metadata resource
   */
  private MetadataResourceXmlImpl getMDSCachedResourceOrParse(
          final String resourceName, final MetadataObject mo, boolean validateRootElement, boolean skipIntegrityValidation,
          boolean isMutable)
  {
    MetadataResourceXmlImpl resource = null;
    
    // The client object is shared by every caller of this mo and is reused whatever isMutable was
    // when it was stored. A value of another type is logged and the document is parsed again.
    Object clientObject = mo.getClientObject(RESOURCE_KEY);
    if(clientObject != null)
    {
      if (clientObject instanceof MetadataResourceXmlImpl)
      {
        resource = (MetadataResourceXmlImpl) clientObject;
      }
      else
      {
        // log only, the client object is ignored and the metadata
        // is parsed again.
        LOG.severe("UNEXPECTED_CLIENT_OBJECT_TYPE", MetadataResourceXmlImpl.class.getName(),
                   clientObject.getClass().getName());
      }
    }
    
    if (resource == null)
    {
      resource = parseResource(resourceName, mo, validateRootElement, skipIntegrityValidation, isMutable);
    }
    return resource;
  }

  /**
   * Parses the metadata resource from the MO.
   * @param resourceName The name of resource
   * @param mo The metadata object
   * @param validateRootElement {@code true} if you wish to validate the root element, {@code false} otherwise
   * @param skipIntegrityValidation {@code false} if we should validate integrity, {@code true} otherwise
   * @param isMutable {@code true} if this is a mutable metadata resource
   * @return The resource, null if it was not found.
   */
  private MetadataResourceXmlImpl parseResource(final String resourceName, final MetadataObject mo,
                                                boolean validateRootElement, boolean skipIntegrityValidation,
                                                boolean isMutable)
  {
    Object resource = null;
    Document document = mo.getDocument();
    if(document != null)
    {
      resource =
          MetadataResourceXmlImpl.parse(document, resourceName,
                                        validateRootElement,
                                        skipIntegrityValidation);

      if(isMutable)
      {
        resource = new MdsMetadataResource((MetadataResourceXmlImpl)resource, mo);
      }
      
      // Storing the parsed resource on the mo lets later calls skip parsing. When the document is
      // null nothing is stored and null is returned, which loadUnmutableMetadataResources skips.
      mo.setClientObject(RESOURCE_KEY, resource);
    }
    return (MetadataResourceXmlImpl)resource;
  }

  /**
   * Caches the metadata resources in a request scope.
   */
  private class RequestCache
  {
    /** 
     * Creates a new request cache.
     */
    public RequestCache()
    {
    }
      
    /**
     * Puts the resources into the cache.
     * 
     * @param name the name of the resources.
     * @param resources the resource list.
     */
    public void putResources(String name, List<? extends MetadataResource> resources)
    {
      mResources.put(name, resources);
    }
    
    /**
     * Fetches metadata resources for logical name from request cache.
     * @param name the name of the requested resources.
     * @return the list or <code>null</code> if it was not found
     */
    public List<? extends MetadataResource> getResources(String name)
    {
      return mResources.get(name);
    }
    
    /**
     * Gets the check for changed flag for the request.
     * @return <code>true</code> if the check has already been done
     */
    public boolean hasCheckedForChanges()
    {
      return mCheckForChanges;
    }

    /**
     * Sets whether the change check has been executed. It is useful
     * to not check multiple times within one request. 
     * @param checkForChanges flag for change check
     */
    public void setCheckForChanged(boolean checkForChanges)
    { 
      mCheckForChanges = checkForChanges;
    }

    /** the resource cache */
    private Map<String, List<? extends MetadataResource>> mResources = 
      new HashMap<String, List<? extends MetadataResource>>();
    
    /** the check for change flag */
    private boolean mCheckForChanges;
  }

  /** the cache mds objects */
  private boolean mCacheMdsObjects =
    Boolean.parseBoolean(InternalConstants.getSystemProperty(ControllerSystemProperty.MDS_CACHE_ON, "true"));
  
  /** whether to actually do grammar validation in mds or not */
  private boolean mMdsValidate =
    (Boolean)ControllerConfig.getProperty(ControllerProperty.ENABLE_GRAMMAR_VALIDATION);
  
  /** The logging. */
  private static final ADFLogger LOG = LogUtils.createADFLogger(MdsMetadataResourceProvider.class);

  /** The resource key for the client object */
  private static final String RESOURCE_KEY = "__adfc.metadata.resource";
}
