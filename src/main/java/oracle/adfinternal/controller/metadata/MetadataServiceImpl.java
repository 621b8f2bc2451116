package oracle.adfinternal.controller.metadata;

import java.beans.Beans;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.faces.context.FacesContext;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.config.ControllerConfig;
import oracle.adf.controller.config.ControllerProperty;
import oracle.adf.controller.internal.AdfcActivityProvider;
import oracle.adf.controller.internal.security.AuthorizationEnforcer;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.metadata.provider.AdfcResourceNameProvider;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adf.controller.metadata.provider.MetadataResourceMobile;
import oracle.adf.controller.metadata.provider.MetadataResourceProvider;
import oracle.adf.controller.metadata.provider.ParsingConfig;
import oracle.adf.controller.metadata.provider.ParsingConfigImpl;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.InternalConstants;
import oracle.adfinternal.controller.config.ControllerSystemProperty;
import oracle.adfinternal.controller.engine.ControlFlowEngine;
import oracle.adfinternal.controller.metadata.model.beans.xml.ManagedBeanXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.ActivityXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.ControlFlowRuleXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.PageFlowXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;
import oracle.adfinternal.controller.metadata.provider.CachingMetadataResourceProvider;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.diagnostic.Dumpable;
import oracle.adfinternal.controller.util.diagnostic.LoggingHashMap;
import oracle.dfw.dump.DumpWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class MetadataServiceImpl extends MetadataService
  implements Dumpable
{
  // The metadata resource provider. Can be developer customized.
  private MetadataResourceProvider mProvider;

  // The ADFc resource name provider. Can be developer customized.
  private AdfcResourceNameProvider mResourceNameProvider;

  // Flag to indicate whether or not to allow unbounded task flows to be customized
  private boolean mAllowUnboundedTaskFlowCustomizations=false;


  //
  // system property names
  //

  @CodeSharingSafe("MutableStaticField")
  public static final String DEFAULT_MDS_METADATA_PROVIDER_NAME =
    ControllerSystemProperty.DEFAULT_MDS_METADATA_PROVIDER_NAME.
    getPropertyName();

  @CodeSharingSafe("MutableStaticField")
  public static final String DEFAULT_SERVLET_RESOURCE_NAME_PROVIDER_NAME =
    ControllerSystemProperty.DEFAULT_SERVLET_RESOURCE_NAME_PROVIDER.
    getPropertyName();

  private static final ADFLogger LOG = 
    LogUtils.createADFLogger(MetadataServiceImpl.class);

  private static final String DUPLICATE_DEFINITION_FOR = 
    " Duplicate definition for '";

  private static final String ADFC = "ADFc: ";


  /**
   * Constructor of MetaDataService which configures the underlying
   * dependency objects.
   * Note: This private constructor can only be accessed
   * via createInstance().
   */  
  private MetadataServiceImpl(MetadataResourceProvider   provider,  
                              AdfcResourceNameProvider   resourceNameProvider)
  {
    super();
    Utils.logMethodInvoke(LOG);
    mProvider = provider;
    mResourceNameProvider = resourceNameProvider;
    
    // use ControllerProperty API to read whether unbounded task flow customizations are allowed.
    // Outside design time, any value other than "true" (ignoring case) disables them.
    String allowUnboundedTaskFlowCustomizations = null;
    if(!Beans.isDesignTime()){
      // read current property value
    allowUnboundedTaskFlowCustomizations = ControllerConfig.getCurrentProperty(ControllerProperty.ALLOW_UNBOUNDED_TAKFLOW_CUSTOMIZATIONS);
    }
    // At design time the property is never read, so this branch is always taken there. An unset
    // property also enables customizations, which makes the per-user cache session-scoped.
    if (allowUnboundedTaskFlowCustomizations!=null) {
      // if property is set, use its boolean value
      mAllowUnboundedTaskFlowCustomizations = Boolean.parseBoolean(allowUnboundedTaskFlowCustomizations);
    } else {
      // if property is not set then default to true
      mAllowUnboundedTaskFlowCustomizations = true;
    }
  }

  /**
   * Returns null unless both providers exist. A null argument is replaced by an instance of the
   * class named by the matching system property. A missing class or a failed instantiation is
   * logged and leaves that provider null.
   */
  static MetadataService createInstance(MetadataResourceProvider providedProvider, 
                                        AdfcResourceNameProvider providedResourceNameProvider)
  {
    Utils.logMethodInvoke(LOG);

    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_CREATE_INSTANCE);
    try {
      timer.start();
      MetadataResourceProvider   provider = providedProvider;

      AdfcResourceNameProvider    resourceNameProvider = providedResourceNameProvider;
      try 
      {
        // create metadata resource provider from system 
        // property if one is not passed to createInstance()
        if (provider == null)
        {
          String providerClassName = getProviderClassName();
          Class<?> providerClass = loadClass(providerClassName);
          // loadClass returns null for a class it cannot find, so a bad class name ends with this
          // method returning null rather than throwing.
          provider = (providerClass != null) ? (MetadataResourceProvider)providerClass.newInstance() : null;
        }

        // create resource name provider from system 
        // property if one is not passed to createInstance()
        if (resourceNameProvider == null)
        {
          String resourceNameProviderClassName = 
            getAdfcResourceNameProviderClassName();
          Class<?> resourceNameProviderClass = 
            loadClass(resourceNameProviderClassName);
          resourceNameProvider = (resourceNameProviderClass != null)
              ? (AdfcResourceNameProvider)resourceNameProviderClass.newInstance() : null;
        }

      }
      catch (IllegalAccessException iaex)
      {
        LOG.severe(iaex);
      }
      catch (InstantiationException iex)
      {
        LOG.severe(iex);
      }

      // if we successfully created the dependency objects
      // then instantiate and return the MetadataServiceImpl
      if (provider != null && resourceNameProvider != null)
      {
        if (!Beans.isDesignTime() && LOG.isConfig())
        {
          LOG.log(Level.CONFIG, "USING_CLASS", 
                  provider.getClass().getName());

          LOG.log(Level.CONFIG, "USING_CLASS", 
                  resourceNameProvider.getClass().getName());
        }

        // The timer is still cleaned up by the finally block on this early return.
        return new MetadataServiceImpl(provider, resourceNameProvider);
      }
      timer.stop();

    } finally {
      timer.cleanup();
    }

    return null;
  }

  /**
   * @see oracle.adf.controller.metadata.MetadataService#getActivity(oracle.adf.controller.metadata.ActivityId)
   */
  @Override
  public Activity getActivity(ActivityId id)
  {
    Activity found = null;

    if (id != null) 
    {
      // First try to find the activity via the activity provider
      AdfcActivityProvider provider = ControlFlowEngine.getCustomActivityProvider();
      // A registered custom provider takes precedence. When it returns a non-null activity, the
      // page flow is not consulted at all.
      if (provider != null) {
        if (LOG.isFinest()) {
          LOG.finest(String.format("Looking for activity '%s' in registered activity provider '%s'", id.toString(), provider.getClass().getName()));
        }
        found = provider.getActivity(FacesContext.getCurrentInstance(), id);
      }

      // If we're not using an activity provider, or if it returned null,
      // then look in the current page flow's activity map
      if (found == null) {
        PageFlow pageFlow = getPageFlow(id);
        if (pageFlow != null) {
          found = pageFlow.getActivities().get(id);

          // If the activity is missing, clear the provider's cached
          // versions of the task flow document and re-parse it to double-check.
          if (found == null) {
            if (LOG.isFinest()) {
              LOG.finest(String.format("ADFc: Failed to find activity '%s' so re-parsing to double-check.", id));
            }
            TaskFlowId taskFlowId = id.getTaskFlowId();
            if (taskFlowId!=null) {
              // This only has an effect when the provider is a CachingMetadataResourceProvider.
              // Otherwise the second lookup reads the same resources again.
              clearCachedVersions(taskFlowId);
              // This goes through the full lookup again, including the read authorization check
              // and its own re-parse attempt.
              PageFlow reparsedFlow = getTaskFlowDefinition(taskFlowId);
              found = (reparsedFlow != null) ? reparsedFlow.getActivities().get(id) : null;
              // Report when the activity only shows up after re-parsing
              if (found!=null) {
                if (LOG.isWarning()) {
                  LOG.warning("ACTIVITY_FOUND_ON_REPARSE", new Object[]{id});
                }
              }
            }
          }
        }
      }
    }

    return found;
  }

  private void clearCachedVersions(TaskFlowId taskFlowId) {
    // Other provider types keep no cache that can be cleared here, so the call is a no-op for
    // them.
    if (mProvider instanceof CachingMetadataResourceProvider) {
      ((CachingMetadataResourceProvider)mProvider).clearCachedVersions(taskFlowId.getDocumentName());
    }
  }

  /**
   * @see oracle.adf.controller.metadata.MetadataService#getAdfPageFlow()
   */
  @Override
  public PageFlow getAdfPageFlow()
  {
    return getPerUserCache().getPageFlow();
  }

  /**
   * @see oracle.adf.controller.metadata.MetadataService#getTaskFlowDefinition(TaskFlowId)
   */
  @Override
  public TaskFlowDefinition getTaskFlowDefinition(TaskFlowId id)
  {
    // if we don't have a valid id then return null
    if (id == null)
      return null;
    if (LOG.isFiner()) {
      LOG.finer(String.format("ADFc: Get TaskFlowDefinition for '%s'", id));
    }

    // The read check runs before any resource is fetched, so an unauthorized id never reaches the
    // provider.
    AuthorizationEnforcer.checkRead(id);

    Timer getDefinitionTimer =
        LogUtils.getTimer(ControllerTimerDef.TASKFLOW_GET_DEFINITION, new String[]{id.toString()});
    try {
      getDefinitionTimer.start();

    TaskFlowDefinition result = null;
    List<? extends MetadataResource> resources = mProvider.getResources(id.getDocumentName());
    StringBuilder diag = new StringBuilder();
    if (LOG.isFinest()) {
        LOG.finest(String.format("ADFc: Resource Provider found %d resources", resources.size()));
      }
    // The first resource whose map holds the id wins. Later resources are not examined.
    for (MetadataResource resource : resources)
    {
        Map<TaskFlowId, TaskFlowDefinition> defs = resource.getTaskFlowDefinitions();
        result = defs.get(id);
      if (result!=null) {
          break;
        }

        // Resource retrieved but we couldn't find the task flow definition:
        // collect diagnostics about the resource
        if (LOG.isWarning()) {
          // The first-pass diagnostics are only collected when warnings are enabled, because they
          // only feed the warning logged after a successful re-parse.
          getResourceDiagnosticInfo(id, resource, diag);
        }
        if (LOG.isFinest()) {
          LOG.finest(
            String.format("ADFc: Unable to find expected taskflow on retrieved resource.%nDetails:%n%s",
                          diag.toString()));
        }
    }

      // Resources exist but none contains the task flow: read them again
      if (result == null && resources.size() > 0) {
        if (LOG.isFinest()) {
          LOG.finest(String.format("ADFc: Failed to find taskflow '%s' so re-parsing to double-check.", id));
        }
        // If we didn't find the requested resource then 
        // clear out the provider's caches to force a reparse.
        clearCachedVersions(id);

        // Collect diagnostics for the resources of the second read
        StringBuilder diag2 = new StringBuilder();
        resources = mProvider.getResources(id.getDocumentName());
        if (LOG.isFinest()) {
          LOG.finest(String.format("ADFc: Resource Provider (#2) found %d resources", resources.size()));
        }
        for (MetadataResource resource : resources) {
            Map<TaskFlowId, TaskFlowDefinition> defs = resource.getTaskFlowDefinitions();
            result = defs.get(id);

            if (result==null) {
              // Unlike the first pass, second-pass diagnostics are collected regardless of log
              // level.
              getResourceDiagnosticInfo(id, resource, diag2);
              if (LOG.isFinest()) {
                LOG.finest(
                  String.format("ADFc: Second read could not find the requested resource!%nDetails:%n%s",
                                diag2.toString()));
              }
            } else {
              if (LOG.isWarning() && resource instanceof Dumpable) {
                diag2.append("\n");
                ((Dumpable)resource).dump(diag2);
              }
              diag2.trimToSize();
            break;
        }
      }

        // The warning carries both diagnostic buffers, so the first-pass and second-pass views of
        // the same resources can be compared.
        if (result!=null) {
          if (LOG.isWarning()) {
            diag.trimToSize();
            
            LOG.warning("METADATA_FOUND_ON_REPARSE", 
                        new Object[]{id, diag.toString(), diag2.toString()});
          }
      }
    }

      // The timer is only stopped on a normal return. cleanup runs on every path.
      getDefinitionTimer.stop();
    
    return result;

    } finally {
      getDefinitionTimer.cleanup();
    }
  }

  /**
   * Appends diagnostic information about the requested task flow id and
   * the task flow definitions contained in the resource.
   */
  private void getResourceDiagnosticInfo(TaskFlowId id,
                                               MetadataResource resource,
                                               StringBuilder diag)
  {
    diag.append("Looking for: ").append("\n");
    diag.append(String.format("Id.hashCode=%d%n", id.hashCode()));
    diag.append("Id.documentName=").append(id.getDocumentName()).append("\n");
    diag.append("Id.localTaskFlowId=").append(id.getLocalTaskFlowId()).append("\n");

    diag.append("\n");
    diag.append("Resource Class Name=").append(resource.getClass().toGenericString()).append("\n");
    if (resource instanceof Dumpable) {
      ((Dumpable)resource).dump(diag);
    } else {
      diag.append("Resource not dumpable!");
    }

    // Report the same for each taskflowdefinition in the resource's map:
    int i = 0;
    Map<TaskFlowId, TaskFlowDefinition> defs = resource.getTaskFlowDefinitions();
    diag.append(String.format("Resource contains %d TaskFlowDefinition(s).%n", defs.size())).append("\n");

    for (Map.Entry<TaskFlowId, TaskFlowDefinition> entry : defs.entrySet()) {
      TaskFlowId definitionId = entry.getKey();
      diag.append("Map.Entry #").append(i).append("\n");
      diag.append(String.format("Id.hashCode=%d%n", definitionId.hashCode()));
      diag.append("Id.documentName=").append(definitionId.getDocumentName()).append("\n");
      diag.append("Id.localTaskFlowId=").append(definitionId.getLocalTaskFlowId()).append("\n");
      // The hash code and name fields can look identical while equality still fails. This line
      // records whether this key would actually match the requested id.
      diag.append("Id.equals=").append(definitionId.equals(id)).append("\n");
      i++;
    }
    diag.trimToSize();
  }

  /**
   * @see oracle.adf.controller.metadata.MetadataService#getTaskFlowTemplate(oracle.adf.controller.TaskFlowId)
   */
  @Override
  public TaskFlowDefinition getTaskFlowTemplate(TaskFlowId id)
  {
    // The id must be non-null, because its document name is read right after the check. Unlike
    // getTaskFlowDefinition, no cache is cleared and nothing is re-parsed when the template is
    // missing.
    AuthorizationEnforcer.checkRead(id);

    TaskFlowDefinition result = null;
    List<MetadataResource> resources = mProvider.getResources(id.getDocumentName());
    for (MetadataResource resource : resources)
    {
      Map<TaskFlowId, TaskFlowDefinition> defs = resource.getTaskFlowDefinitions();
      result = defs.get(id);
      if (result != null)
        return result;
    }

    return null;
  }

  /**
   * @deprecated use getMutableMetadataResource(String resourceName,  
                                            boolean useCustomizations,
                                            boolean skipFileIntegrityValidation,
                                            boolean pickUpNewResources)                                                      
   */
  @Deprecated
  public MetadataResource getMutableMetadataResource(String resourceName,  
                                                     boolean useCustomizations,
                                                     boolean skipFileIntegrityValidation)
  {
    return getMutableMetadataResource( resourceName, 
                                       useCustomizations, 
                                       skipFileIntegrityValidation,
                                       false);
  }
  
  /**
   * Returns the mutable (non-mobile) metadata resource for the resource name,
   * or null unless the provider returns exactly one resource.
   */
  public MetadataResource getMutableMetadataResource(String resourceName,  
                                                     boolean useCustomizations,
                                                     boolean skipFileIntegrityValidation,
                                                     boolean pickUpNewResources)
  {
    ParsingConfig config = new ParsingConfigImpl.Builder().
                            resourceName(resourceName). 
                            useCustomizations(useCustomizations).
                            skipIntegrityValidation(skipFileIntegrityValidation).
                            pickUpNewResources(pickUpNewResources).
                            mutable(true).
                            mobile(false).
                            build();

    List<MetadataResource> resources = mProvider.getMetadataResources(config);
    // A null list, an empty list and a list of two or more resources all yield null.
    if (resources != null && resources.size() == 1)
    {
      return resources.get(0);
    }
    return null;
  }

  public MetadataResourceMobile getMobileMutableMetadataResource(ParsingConfig config)
  {
    return mProvider.getMobileMutableResource(config);
  }

  /**
   * Get a list of the metadata resources for the given parsing configuration.
   * 
   * @param config the parsing configuration
   * 
   * @return the list of resources
   */
  @Override
  public List<MetadataResource> getMetadataResources(ParsingConfig config)
  {
    return mProvider.getMetadataResources(config);
  }
 
 /**
  * Returns the resource provider class name set by the
  * METADATA_RESOURCE_PROVIDER_NAME system property, or the default
  * provider name if that property is not set.
  *
  * @return the resource provider class name
  */
  public static String getProviderClassName()
  {
    return getClassName(DEFAULT_MDS_METADATA_PROVIDER_NAME,
                        ControllerSystemProperty.METADATA_RESOURCE_PROVIDER_NAME);
  }

  public static String getAdfcResourceNameProviderClassName()
  {
    return getClassName(DEFAULT_SERVLET_RESOURCE_NAME_PROVIDER_NAME,
                        ControllerSystemProperty.RESOURCE_NAME_PROVIDER_NAME);
  }

  public List<String> getAdfcResourceNames()
  {
    return getPerUserCache().getResourceNames();
  }

  public Map<ActivityId, String> mapActivityToResource()
  {
    List<String> resourceNames = 
      mResourceNameProvider.getAdfcResourceNames();
    Bootstrap bootstrap = new Bootstrap(this);
    bootstrap.addAll(resourceNames);
    Map<ActivityId, String> result = new HashMap<ActivityId, String>();
    for (Map.Entry<ActivityId, Activity> e : bootstrap.getActivities().entrySet())
    {
      result.put(e.getKey(), e.getValue().getParsingContext().getDocumentName());
    }
    return result;
  }


  /**
   * Force the reinitialization of the underlying MetadataResourceProvider
   * and pageFlow object in the case of runtime.
   */
  public void reinitialize(List<String> resources)
  {
    Utils.logMethodInvoke(LOG);

    // Clear the cache we have through the provider
    mProvider.reinitialize();
    // Clear our pageflow. We need to do this as otherwise 
    // getPerUserCache can return a previous PerUserCache object.
    clearPerUserCache();
    // This rebuilds the cache at once with the extra bootstrap resources. Callers that later pass
    // null still get this cache until the provider detects a change.
    getPerUserCache(resources);
  }

  /**
   * Clear the per user cache without initializing it.
   */
  private void clearPerUserCache()
  {
    setSessionOrApplicationCache(null);
  }

  /**
   * Returns the per user cache, possibly initializing it if it 
   * doesn't yet exist.
   *
   * @return the per user cache.
   */
  private PerUserCache getPerUserCache()
  {
    return getPerUserCache(null);
  }

  /**
   * Returns the per user cache, possibly initializing it if it 
   * doesn't yet exist with the list of bootstrap resources.
   *
   * @param bootstrapResources list of bootstrap resources.
   * @return the per user cache.
   */
  private PerUserCache getPerUserCache(List<String> bootstrapResources)
  {
    Object lock;
    PerUserCache perUserCache = getSessionOrApplicationCache();
    // If perUserCache exists and there are no changes, return.
    if (perUserCache != null && perUserCache.isInitialized() && 
        !mProvider.detectChanges(perUserCache.getResourceNames()))
    {
      return perUserCache;
    }
    // This code can be accessed for the same user in 2 concurrent threads.
    // So synchronizing the below snippet as we don't want multiple
    //  insertions of page flow object in the  session/application scope.
    lock = getLockObject();
    synchronized (lock)
    {
      perUserCache = initializePageFlow(bootstrapResources);
    }

    // cache perUserCache in session or application scope
    setSessionOrApplicationCache(perUserCache);
    return perUserCache;
  }

  /**
   * Determine which object to use for synchronization of cache access
   *
   * In typical case, we synchronize on the service instance itself.
   * However, if we support unbounded taskflow customizations, and the current
   * request has an externalContext, then synchronize on the externalContext.
   *
   * @return lock object for proper synchronization.
   */
  private Object getLockObject() 
  {
    // synchronize on service instance except for cases where
    // unbounded taskflow customizations are supported and there
    // is a ExternalContext for this request
    Object lock = this;
    JsfInterface jsf = JsfInterface.getInstance();
    if(jsf.isFacesContextPresent() && 
       mAllowUnboundedTaskFlowCustomizations==true) 
    {
      // When customizations are allowed the cache is kept in the session, so there is no
      // service-wide lock for such rebuilds.
      lock = jsf.getExternalContext();
    }
    
    if(LOG.isFinest()) {
      LOG.finest("ADFc: synchronized on " + lock);
    }
    
    return lock;    
  }
  
  /**
   * Builds the unbounded PageFlow from the bootstrap resources and
   * wraps it in a new per user cache.
   *
   * @return the per user cache.
   */
  private PerUserCache initializePageFlow(List<String> bootstrapResources)
  {
    Utils.logMethodInvoke(LOG);

    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_INITIALIZE);
    PageFlow pageFlow = null;
    try {
      timer.start();
    List<String> resourceNames = 
      mResourceNameProvider.getAdfcResourceNames();
    if (bootstrapResources != null)
    {
      // The list returned by the resource name provider is extended in place, so it must be
      // modifiable. Duplicates are harmless because Bootstrap skips names it has already loaded.
      resourceNames.addAll(bootstrapResources);
    }
    Bootstrap bootstrap = new Bootstrap(this);
    bootstrap.addAll(resourceNames);
    // This must run after every resource has been added. Adds after the copy would go to the new
    // maps, but the copies are sized for the content at copy time.
    bootstrap.shrink();
    

    // ParsingContext now matches all taskflow ids ==> no invalid taskflow errors
    PageFlowXmlImpl.Builder builder = new PageFlowXmlImpl.Builder().
      activities(bootstrap.getActivities()).controlFlowRules(bootstrap.getRules()).
      beans(bootstrap.getBeans()).exceptionHandler(bootstrap.getExceptionHandler());

    // The unbounded parsing context is used so that task flow ids referenced from the merged
    // unbounded metadata do not raise invalid-task-flow errors.
    builder.parsingContext(ParsingContext.UNBOUNDED_PARSING_CONTEXT);

    pageFlow = builder.build();
    timer.stop();

    // The names come from the bootstrap, not from the input list. They include nested resources
    // and are what later change detection is run against.
    return new PerUserCache(pageFlow, bootstrap.getResourceNames());

    } finally {
      timer.cleanup();
    }
  }


  /**
   * Returns the page flow that contains the activity: the task flow
   * definition if the id has a task flow id, otherwise the unbounded page flow.
   *
   * @param id used to determine which pageFlow object to use
   */
  private PageFlow getPageFlow(ActivityId id)
  {
    // if we are working on a task flow pull from the cache
    TaskFlowId taskFlowId = id.getTaskFlowId();
    if (taskFlowId != null)
    {
      // This path applies the read authorization check and the re-parse retry of
      // getTaskFlowDefinition.
      return getTaskFlowDefinition(taskFlowId);
    }

    // else the activity is from the adf pagflow so return the pageFlow
    return getAdfPageFlow();
  }

  /**
   * Get the PerUserCache from the request, or else from the session if
   * task flow customizations are allowed, otherwise from the application.
   * Can return null if no cache exists.
   *
   * @return the per user cache.
   */
  private PerUserCache getSessionOrApplicationCache()
  {
    JsfInterface jsf = JsfInterface.getInstance();
    if (!jsf.isFacesContextPresent()) 
    {
      return null; 
    }

    // Check request first
    Map<String, Object> request = jsf.getRequestMap();
    // The request map is checked first, so only the first lookup in a request touches the session
    // or application map.
    Object result = request.get("oracle.adf.controller.pageFlowCache");
    if ((result != null) && (result instanceof PerUserCache)) 
    {
      return (PerUserCache)result;
    }

    // Get PerUserCache from session or application scope based on whether or not 
    // task flow customizations are allowed
    Map<String, Object> sessionOrApplication = null;
    // The flag is fixed at construction, so reads and writes of the cache always use the same
    // scope.
    if (mAllowUnboundedTaskFlowCustomizations) // customizations are allowed so look in session, otherwise application 
    {
      sessionOrApplication = jsf.getSessionMap();
    }
    else 
    {
      sessionOrApplication = jsf.getApplicationMap();
    }
    
    // If found there, get the cache and store it in the request 
    result = sessionOrApplication.get("oracle.adf.controller.pageFlowCache");
    if ((result != null) && (result instanceof PerUserCache)) 
    {
      // The cache is copied into the request so later calls in the same request find it at the
      // first check.
      request.put("oracle.adf.controller.pageFlowCache", result);
      return (PerUserCache)result;
    }

    return null;
  }

  /**
   * Set the PerUserCache in the request and in the session if task flow
   * customizations are allowed, otherwise in the application. Set to null
   * to remove the cache.
   *
   * @param cache
   */
  private void setSessionOrApplicationCache(PerUserCache cache)
  {
    JsfInterface jsf = JsfInterface.getInstance();
    if (!jsf.isFacesContextPresent()) return;

    // Set in the request
    Map<String, Object> request = jsf.getRequestMap();
    // The same key is used for reading, so both methods must keep it identical.
    request.put("oracle.adf.controller.pageFlowCache", cache);

    // Determine where to store PerUserCache, session or application
    Map<String, Object> sessionOrApplication = null;

    if (mAllowUnboundedTaskFlowCustomizations) 
    {
      sessionOrApplication = jsf.getSessionMap();
      if(LOG.isFinest()) {
        LOG.finest("ADFc: Using session-based cache");
      }
    } 
    else 
    {
      sessionOrApplication = jsf.getApplicationMap();
      if(LOG.isFinest()) {
        LOG.finest("ADFc: Using application-based cache");
      }
    }

    sessionOrApplication.put("oracle.adf.controller.pageFlowCache", cache);
  }

  /**
   * Returns the class name set by the given system property, or the
   * default name if that property is not set.
   */
  private static String getClassName( String defaultClassName, 
                                      ControllerSystemProperty systemProperty )
  {
    String providerClassName = defaultClassName;
    String propertyValue = InternalConstants.getSystemProperty(systemProperty);
    if (propertyValue != null && propertyValue.length() > 0)
    {
      // Only a non-empty value is trimmed. A value of only spaces becomes an empty class name,
      // which loadClass then fails to find and logs.
      providerClassName = propertyValue.trim();
    }
    return providerClassName;
  }

  /**
   * Loads the provided class.  Logs the error and returns null if the 
   * class cannot be found.
   */
  private static Class<?> loadClass(String className)
  {
    Class<?> clazz = null;
    ClassLoader loader = 
      Thread.currentThread().getContextClassLoader();
    try
    {
      clazz = loader.loadClass(className);
    }
    catch (ClassNotFoundException cnfex)
    {
      LOG.severe(cnfex);
    }
    return clazz;
  }
          
  /**
   * addAdfcConfig and addAdfcMobileConfig call the private addRootElement method.
   */
  public boolean addAdfcConfig(Document document)
  {
    return addRootElement(document, "adfc-config");
  }

  public boolean addAdfcMobileConfig(Document document) 
  {
    return addRootElement(document, "adfc-mobile-config");
  }

  private boolean addRootElement(Document document, String rootName)
  {
    Element root = document.createElementNS("http://xmlns.oracle.com/adf/controller",
                                            rootName);

    // Under the DOM standard, appending a second document element throws rather than returning
    // null, so the document must not yet have a root element.
    if (root != null && document.appendChild(root) != null)
    {
      return true;
    }

    return false;
  }

  /**
   * Dump the internal state of this object
   */
  @Override
  public void dump(DumpWriter dw)
  {
    StringBuilder sb = new StringBuilder();
    dump(sb);
    sb.trimToSize();
    dw.dumpln(sb.toString());
  }

  @Override
  public void dump(StringBuilder sb)
   {
     sb.append("\n");
     sb.append("Metadata Service\n").append(
       "----------------\n").append("\n");

     sb.append("Unbounded Flow").append("\n");

     // Dump the resources
     sb.append("Bootstrap Resources:").append("\n");
     // Reading the resource names goes through the per-user cache and can build the unbounded page
     // flow as a side effect of dumping.
     for (String name : getAdfcResourceNames())
     {
       sb.append("  " + name).append("\n");
     }
     sb.append("\n");

     if (mProvider instanceof Dumpable) 
     {
       ((Dumpable)mProvider).dump(sb);
       sb.append("\n");
     }

     sb.append("\n");
   }

  /**
   * Merges the unbounded metadata of many resources into one set of rules, activities, beans and a
   * single exception handler. Later resources override earlier ones, except that control flow
   * rules are combined.
   */
  public static class Bootstrap 
  {
    private Map<ActivityId, ControlFlowRule> mRules = new LoggingHashMap<ActivityId, ControlFlowRule>();
    private Map<ActivityId, Activity> mActivities = new LoggingHashMap<ActivityId, Activity>();
    private Map<String, ManagedBean> mBeans = new HashMap<String, ManagedBean>();
    private ActivityId mExceptionHandler = null;
    private MetadataServiceImpl mInstance;
    /**
     * The map keeps resource names in load order together with how many resources of that name
     * were added. For example, it holds 2 when one lookup returns two resources with the same
     * name.
     */
    private LinkedHashMap<String,Integer> mResources;

    Bootstrap(MetadataServiceImpl instance)
    {
      mInstance = instance;
    }

    /**
     * With no service instance, getResources always returns an empty list. Only add(resource) can
     * then populate the bootstrap.
     */
    public Bootstrap() {
        this(null);
      }

    public void addAll(List<String> resourceNames)
    {
      if (mResources == null) 
      {
        mResources = new LinkedHashMap<String,Integer>(resourceNames.size());
      }

      for (String resourceName : resourceNames)
      {
        // Not interested in duplicate resource names.
        if (mResources.keySet().contains(resourceName)) continue;

        Collection<MetadataResource> resources = getResources(resourceName);
        for (MetadataResource resource : resources)
        {
          add(resource);
        }
      }
    }

    public Collection<MetadataResource> getResources(String resourceName)
    {
      List<MetadataResource> resources = new LinkedList<MetadataResource>();

      if (mInstance != null)
      {
        resources = 
          mInstance.mProvider.getBootstrapResources(resourceName);
      }
      return resources;
    }

    void shrink() 
    {
      // copy the maps so they are sized for their final content
      this.mRules = new LoggingHashMap<ActivityId, ControlFlowRule>(mRules);
      this.mActivities = new LoggingHashMap<ActivityId, Activity>(mActivities);
      this.mBeans = new HashMap<String, ManagedBean>(mBeans);
    }

    public void add(MetadataResource resource)
    {
      if (mResources == null) 
      {
        mResources = new LinkedHashMap<String,Integer>(1);
      }
      
      String resourceName = resource.getName();
      ParsingContext pc = resource.getParsingContext();
      
      LOG.fine(ADFC + "Loading bootstrap metadata from " + resourceName);
      
      // The key is the resource's own name, which is also what addAll checks before loading a
      // referenced name.
      Integer count = mResources.get(resourceName);
      if (count == null)
      {
        mResources.put(resourceName, 1);
      }
      else
      {
        mResources.put(resourceName, count + 1);
      }
      
      if (LOG.isFinest())
        {
        LOG.finest(String.format("File '%s', rules='%s', activities='%s'", 
                                  pc.getLocation(), resource.getAdfControlFlowRules().size(),
                                  resource.getAdfActivities().size()));
      }
      
      // process rules first
      for (ControlFlowRule rule : resource.getAdfControlFlowRules().values())
      {
        ControlFlowRule existingRule = mRules.get(rule.getFromActivityId());
        if (existingRule == null) 
        {
          mRules.put(rule.getFromActivityId(), rule);
        }
        else
        {
          // Rules leaving the same activity are merged rather than replaced, so cases from every
          // resource survive.
          existingRule = ControlFlowRuleXmlImpl.combineControlFlowRules(pc, existingRule, rule);
          mRules.put(rule.getFromActivityId(), existingRule);
        }
      }
      // now process activities
      for (ActivityId id : resource.getAdfActivities().keySet())
      {
        Activity foundActivity = mActivities.get(id);
        Activity activity = resource.getAdfActivities().get(id);
        // logging of warnings, if any
        logActivityWarnings(pc, (ActivityXmlImpl)foundActivity, (ActivityXmlImpl)activity);
        // The later definition always replaces the earlier one. The call above only logs the
        // duplicate.
        mActivities.put(id, activity);
      }
      // beans follow
      for (String name : resource.getManagedBeans().keySet())
      {
        ManagedBean foundBean = mBeans.get(name);
        ManagedBean bean = resource.getManagedBeans().get(name);
        // logging and warnings, if any
        logBeanWarnings(pc, (ManagedBeanXmlImpl)foundBean, (ManagedBeanXmlImpl)bean);
        mBeans.put(name, resource.getManagedBeans().get(name));
      }
      // exception handler last
      ActivityId exceptionHandler = resource.getExceptionHandlerId();
      if (exceptionHandler != null)
      {
        if (mExceptionHandler != null)
        {
          // Found multiple exception handlers. The last one
          // loaded is used.
          LOG.warning("DUPLICATE_EXCEPTION_HANDLER", XmlUtil.addLocation(LOG, pc, exceptionHandler.toString()));
        }
        // With several handlers, the one from the resource added last wins. Nested resources are
        // added after this one, so a nested resource's handler overrides its includer's.
        mExceptionHandler = resource.getExceptionHandlerId();
      }

      // add any metadata resources in this resource so far unknown:      
      addAll(resource.getMetadataResourceNames());
    }


    private void logBeanWarnings(ParsingContext pc, ManagedBeanXmlImpl found, ManagedBeanXmlImpl bean)
    {
      String beanName = bean.getName();
      
      if (found != null)
      {
        if(LOG.isWarning()){
          String foundLocation = XmlUtil.getLocation(LOG, found.getParsingContext());
          LOG.warning("DUPLICATE_MANAGED_BEAN", XmlUtil.addLocation(LOG, pc, beanName, foundLocation));
        }
        if (LOG.isFine()) {
          if (found.equivalent(bean))
          {
            LOG.fine(ADFC + XmlUtil.getLocation(LOG, pc) + 
                     DUPLICATE_DEFINITION_FOR + beanName + 
                     "' matches the original bean definition.");
          }
          else
          {
            LOG.fine(ADFC + XmlUtil.getLocation(LOG, pc) + 
                     DUPLICATE_DEFINITION_FOR + beanName + 
                     "' redefines the bean.");
          }
        }
      }
      // This message is logged for every bean, duplicate or not.
      if (LOG.isFine())
      {
        // the following statement will occur regardless of whether or
        // not the bean was a duplicate.
        LOG.fine(ADFC + XmlUtil.getLocation(LOG, pc) +
                 " Loaded managed bean definition for bean: '" +
                 beanName + "'.");
      
        if (LOG.isFiner())
        {
          LOG.finer(ADFC + XmlUtil.getLocation(LOG, pc) +
                    " Managed bean name = " + beanName + 
                    ", class = " + bean.getBeanClass() +
                    ", scope = " + bean.getScope());

        }
      }
    }
    
    private void logActivityWarnings(ParsingContext pc, ActivityXmlImpl found, ActivityXmlImpl activity)
    {
      ActivityId id = activity.getId();

      if (found != null)
      {
        if(LOG.isWarning()){
          String foundLocation = XmlUtil.getLocation(LOG, found.getParsingContext());
          LOG.warning("DUPLICATE_ACTIVITY", XmlUtil.addLocation(LOG, pc, id.toString(), foundLocation));
        }
        if (LOG.isFine()) {
          if (found.equivalent(activity))
          {
            LOG.fine(ADFC + XmlUtil.getLocation(LOG, pc) + 
                     DUPLICATE_DEFINITION_FOR + id + 
                     "' matches the original activity definition.");
          }
          else
          {
            LOG.fine(ADFC + XmlUtil.getLocation(LOG, pc) + 
                     DUPLICATE_DEFINITION_FOR + id + 
                     "' redefines the activity.");
          }
        }
      }      
    }
            
    public Map<ActivityId, ControlFlowRule> getRules()
    {
      return mRules;
    }

    public Map<ActivityId, Activity> getActivities()
    {
      return mActivities;
    }

    public Map<String, ManagedBean> getBeans()
    {
      return mBeans;
    }

    public ActivityId getExceptionHandler()
    {
      return mExceptionHandler;
    }

    public List<String> getResourceNames()
    {
      // Only valid after add or addAll has run at least once. Before that the map is null. The
      // list preserves load order.
      return new ArrayList<String>(mResources.keySet());
    }
            
  }

}
