package oracle.adfinternal.controller.application;

import java.beans.Beans;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.faces.context.ExternalContext;

import oracle.adf.controller.config.ControllerConfig;
import oracle.adf.controller.config.ControllerProperty;
import oracle.adf.controller.internal.PreNavigateEventProvider;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.controller.util.TenantSafeStatic;
import oracle.adf.share.ADFContext;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.common.util.AdfPlatformFactoryResolver;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.mt.util.MultiTenantStorage;
import oracle.adf.share.platform.AdfServerPlatformSupport;
import oracle.adfinternal.controller.ControllerContextImpl;
import oracle.adfinternal.controller.lifecycle.ADFLifecycleImpl;
import oracle.adfinternal.controller.metadata.MetadataServiceFactoryImpl;
import oracle.adfinternal.controller.metadata.MetadataServiceImpl;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.diagnostic.AdfcDiagnosticDump;
import oracle.dfw.dump.ComponentDiagnosticDump;
import oracle.dfw.dump.DumpManager;
import oracle.dfw.framework.DiagnosticsFramework;
import oracle.dfw.incident.DiagnosticsDataExtractor;
import oracle.mds.core.MDSSession;

/**
 *
 * One-time initialization code.
 */
public final class AdfcAppInitializer {
    private static final String MDS_CLASS = "oracle.mds.core.MDSSession";
    private static final String ADF_FACES_CLASS = "org.apache.myfaces.trinidad.context.RequestContext";
    private static final String ADFM_UPDATE_BINDING_LISTENER_ID = "oracle.adfinternal.controller.application.model.UpdateBindingListener";
    private static final String DISPATCH_CONTEXTUAL_EVENTS_LISTENER_ID = "oracle.adfinternal.controller.application.model.DispatchContextualEventListener";
    private static final String DEBUG_FACADE_IMPL_CLASS = "oracle.adfinternal.controller.debug.DebugFacadeImpl";
    private static final String ACTIVITY_BREAKPOINT_FACADE_FWK_CLASS = "oracle.adf.controller.internal.debug.ActivityBreakpointFacadeFwk";
    private static final String ACTIVITY_BREAKPOINT_FACADE_IMPL_CLASS = "oracle.adfinternal.controller.debug.ActivityBreakpointFacadeImpl";
    private static final String ADF_LIFECYCLE_BREAKPOINT_FACADE_FWK_CLASS = "oracle.adf.controller.internal.debug.AdfLifecycleBreakpointFacadeFwk";
    @CodeSharingSafe("MutableStaticField")
    private static final String[] DEBUG_FACADE_CLASSES = {
        DEBUG_FACADE_IMPL_CLASS, ACTIVITY_BREAKPOINT_FACADE_FWK_CLASS, ACTIVITY_BREAKPOINT_FACADE_IMPL_CLASS
        , ADF_LIFECYCLE_BREAKPOINT_FACADE_FWK_CLASS
    };
    /**
     * DEBUG_15 is used as a prefix match and DEBUG_14 as an exact match in loadDebugFacades.
     */
    private static final String DEBUG_15 = "-agentlib:jdwp";
    private static final String DEBUG_14 = "-Xdebug";

    private static final String DFW_RULES_FILE = "META-INF/adfc-dfw-rules.xml";
    private static final String DFW_RULES_NAME = "adfc-dfw-rules";
    // if true, then on the next initialization, this class' initialize()
    // method needs to do something
    @CodeSharingSafe("MutableStaticField")
    private static AtomicBoolean sInitializationNeeded = new AtomicBoolean(true);

    // set to true once the initialization has finished successfully
    @CodeSharingSafe("MutableStaticField")
    private static AtomicBoolean sInitializationCompleted = new AtomicBoolean(false);

    private static final MultiTenantStorage<Object> classStaticProxy =
        new MultiTenantStorage<Object>() {protected Object initialValue() {return new Object();}};

    @CodeSharingSafe("MutableStaticField")
    private static AtomicBoolean sInitializationFailed = new AtomicBoolean(false);
    private static final ADFLogger LOG = LogUtils.createADFLogger(AdfcAppInitializer.class);
    @CodeSharingSafe("MutableStaticField")
    private static AtomicBoolean sClustered = new AtomicBoolean(false);

    private static final String JDK6_MXBEAN_FACTORY = "sun.management.ManagementFactory";
    private static final String JDK7_MXBEAN_FACTORY = "java.lang.management.ManagementFactory";

    /**
     * The ADFc dump registered with the diagnostics framework.
     */
    @CodeSharingSafe("MutableStaticField")
    private static TenantSafeStatic<ComponentDiagnosticDump> sAdfcDump;

    private AdfcAppInitializer() {}

    /**
     * @return if true, this class needs to be initialized
     */
    public static boolean isInitializationNeeded() {
        // This turns false as soon as a caller starts initialization, even before it finishes or
        // if it fails.
        return sInitializationNeeded.get();
    }

    /**
     * This is a one-time initialization that the controller does when first
     * initialized. Only the first caller performs the initialization; other
     * callers wait until it has completed or the wait time has run out.
     */
    public static void initialize() {

        // are we in jdev env? if so, don't do app initialization
        if (!Beans.isDesignTime()) {
            // if initialization had already failed, throw an exception to caller
            if (sInitializationFailed.get()) {
                // Once one attempt has failed, every later call fails the same way rather than
                // running a partial setup again.
                throw Utils.createAndLogControllerException(ExceptionKey.CONTROLLER_NOT_INITIALIZED,
                                                            null);
            }

            // only the first caller performs the initialization
            if (sInitializationNeeded.compareAndSet(true, false)) {
                // Only the caller that flips sInitializationNeeded from true to false gets here.
                // The flag is cleared before the work starts, so a failure below is never retried,
                // and every later call throws at the sInitializationFailed check instead.
                try {
                    // make sure that the Controller Context holder is initialized
                    ControllerContextImpl.initializeContextInstance();

                    // Override the factory for the MetadataServiceFactory
                    MetadataService.setFactory(new MetadataServiceFactoryImpl());

                    // check for mds metadata provider
                    String providerName = MetadataServiceImpl.getProviderClassName();
                    // The MDS check runs only when the default MDS metadata provider is
                    // configured. Other providers skip it.
                    if (providerName.equals(MetadataServiceImpl.DEFAULT_MDS_METADATA_PROVIDER_NAME)) {
                        checkForMds();
                    }

                    // check for ADFFaces dependency
                    checkForAdfFaces();

                    // register the controller's page phase listeners
                    ADFLifecycleImpl adfLifecycle = ADFLifecycleImpl.getInstanceImpl();
                    // Each register method skips its listener if one with the same class-name id
                    // already exists, so the listeners are never added twice.
                    registerSyncNavigationStateListener(adfLifecycle);
                    registerPageParameterPhaseListener(adfLifecycle);
                    registerNewWindowStateListener(adfLifecycle);
                    registerSaveStateListener(adfLifecycle);
                    registerSavePointRestoreListener(adfLifecycle);

                    // log the controller configuration settings
                    logControllerConfig();
                    loadDebugFacades();
                    // determine whether the web server is clustered
                    checkForCluster();
                    // initialize the pre-navigate event provider
                    initializePreNavigateEventProvider();
                    // register the ADFc dump information
                    registerAdfcDump();
                } catch (RuntimeException ex) {
                    // Set before rethrowing so that later callers fail fast. Callers already
                    // inside waitForInit get no notifyAll on this path, so they keep waiting until
                    // the 30 second limit runs out and then throw CONTROLLER_NOT_INITIALIZED.
                    sInitializationFailed.set(true);
                    throw ex;
                }
                // The flag is set while holding the monitor that waitForInit waits on, and
                // notifyAll then wakes the callers blocked there.
                synchronized (classStaticProxy.get()) {
                    sInitializationCompleted.set(true);
                    classStaticProxy.get().notifyAll();
                }
            }

            // Reached by callers that lost the race while the first caller is still working. For
            // the first caller sInitializationCompleted is already true, so it returns at once.
            if (!sInitializationCompleted.get()) {
                waitForInit();
                if (!sInitializationCompleted.get()) {
                    throw Utils.createAndLogControllerException(ExceptionKey.CONTROLLER_NOT_INITIALIZED,
                                                                null);
                }
            }
        }
    }

    private static void waitForInit() {
        long maxWait = getMaxInitWaitNanos();
        long startTime = System.nanoTime();
        boolean done = false;
        while (!done) {
            if (sInitializationCompleted.get()) {
                done = true;
            } else if ((System.nanoTime() - startTime) >= maxWait) {
                done = true;
            } else {
                synchronized (classStaticProxy.get()) {
                    try {
                        // The remaining time is recomputed on every pass, so a spurious wakeup or
                        // an interrupt only shortens the next wait and never extends the overall
                        // 30 second limit.
                        long waitTime = (startTime + maxWait) - System.nanoTime();
                        if (waitTime > 0) {
                            //Convert to ms to call wait
                            waitTime = Math.max(1, waitTime / (1000000));
                            // The timeout is converted to milliseconds with a floor of 1, because
                            // wait(0) would block with no limit. For example, 400,000 ns left
                            // gives 0 ms, which is raised to 1.
                            classStaticProxy.get().wait(waitTime);
                        }
                    } catch (InterruptedException ie) {
                        //Nothing to do here
                        noop();
                    }
                }
            }
        }
    }


    /**
     * 30,000 ms times 1,000,000 gives 30,000,000,000 ns, which is 30 seconds.
     */
    private static long getMaxInitWaitNanos() {
        //Currently hard coded to 30 seconds
        return 30000l * 1000000l;
    }

    /**
     * An interrupt does not end the wait early. The loop checks the completion flag and the
     * deadline again.
     */
    private static void noop() {
        //Here to explicitly state we want to ignore the exception
    }

    /**
     * Register the dfw dump provider for the data collection framework
     */
    private static void registerAdfcDump() {
        // Any failure here is only logged as a warning and does not fail initialization.
        try {
            DiagnosticsFramework df = new DiagnosticsFramework();
            DumpManager mgr = df.getDumpManager();
            sAdfcDump = new TenantSafeStatic<ComponentDiagnosticDump>(new AdfcDiagnosticDump());
            // The dump is registered before the rules are read, so it stays registered even if the
            // rules cannot be loaded. A missing rules resource yields a null stream, and the
            // InputStreamReader construction then throws, which is caught below.
            mgr.registerDump(sAdfcDump.getValue(), false /* - not reloadable */, null);
            try (InputStream rulesFile =
                Thread.currentThread().getContextClassLoader().getResourceAsStream(DFW_RULES_FILE)) {
                DiagnosticsDataExtractor dde = df.getDDE();
                dde.registerRules(new InputStreamReader(rulesFile), DFW_RULES_NAME, false /* - don't reregister */,
                                  null /* - default context */);
            }
        } catch (Exception e) {
            LOG.warning("CANNOT_REGISTER_DFW_DUMP", e);
        }
    }

    /**
     * Check to see that controller metadata can be loaded via the metadata service
     * if the default MDS classes are used to load controller metadata. Running ADFc
     * with MDS requires MDS classes.
     */
    private static void checkForMds() {

        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        boolean isAdfContextPresent = ADFContext.hasCurrent();
        ADFContext oldContext = null;

        try {
            
            // With no current ADFContext, a temporary one is built from the JSF external context.
            // getSession(false) does not create an HTTP session.
            if(!isAdfContextPresent)
            {
                ExternalContext extContext = JsfInterface.getInstance().getExternalContext();
                oldContext = ADFContext.initADFContext(extContext.getContext(), 
                                                       extContext.getSession(false), 
                                                       extContext.getRequest(), 
                                                       extContext.getResponse());
            }

           
            // A missing MDS class surfaces as an exception that is reported as
            // CANNOT_CREATE_MDS_SESSION. A null session is only logged and does not stop
            // initialization.
            loader.loadClass(MDS_CLASS);
            MDSSession session = 
                (MDSSession)ADFContext.findCurrent().getBaseMDSSessionAsObject();
            
            // Add some additional session related logging
            if (session == null) {
                LOG.severe("CANNOT_GET_MDS_SESSION");
            }
            
        } catch (Exception ex) {
            throw Utils.createAndLogControllerException(ExceptionKey.CANNOT_CREATE_MDS_SESSION,
                                                        ex);
        }
        finally{
        
            // Only a context created above is reset, so a caller's existing ADFContext is left in
            // place.
            if(!isAdfContextPresent)
                ADFContext.resetADFContext(oldContext);
        }
    }

    /**
     * Check to see that ADF Faces classes are available.
     */
    private static void checkForAdfFaces() {

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            loader.loadClass(ADF_FACES_CLASS);
        } catch (Exception ex) {
            throw Utils.createAndLogControllerException(ExceptionKey.DEPENDENCY_NOT_FOUND,
                                                        ex, "ADF Faces",
                                                        ADF_FACES_CLASS);
        }
    }

    /**
     * Write the ADFc configuration settings to the debug log.
     */
    private static void logControllerConfig() {

        if (LOG.isFine()) {
            for (ControllerProperty prop : ControllerProperty.values()) {
                Object value = ControllerConfig.getProperty(prop);
                // Properties with a null value are skipped. Nothing is read at all unless FINE
                // logging is enabled.
                if (value != null) {
                    LOG.fine("ADFc: " + prop.getPropertyName() +
                             " property  = " + value.toString());
                }
            }
        }
    }

    /**
     * This stays false until checkForCluster finds a known cluster name and is never reset
     * afterwards.
     */
    public static boolean isWebserverClustered() {
        return sClustered.get();
    }

    /**
     * Determine whether the web server runs in a cluster.
     */
    private static void checkForCluster() {

        try {
            AdfServerPlatformSupport helper =
                AdfPlatformFactoryResolver.getAdfServerPlatformSupport();
            String clusterName = helper.getClusterName();
            // a known cluster name means we are clustered
            if ((clusterName != null) && !"cluster_unknown".equals(clusterName)) {
                sClustered.set(true);
            }
        } catch (Throwable e) {
            // we were unable to determine if we are clustered, so log
            // a message saying that
            LOG.config("HA_MODE_NOT_DETERMINED");
        }

    }

    /**
     * Add the phase listener that captures the request parameters for the page
     * that is rendered after the navigation is performed.
     */
    private static void registerPageParameterPhaseListener(ADFLifecycleImpl adfLifecycle) {

        PageParameterPagePhaseListener listener =
            new PageParameterPagePhaseListener();

        String id = listener.getClass().getName();
        if (adfLifecycle.getPagePhaseListener(id) == null) {
            Set<String> beforeIdSet = new HashSet<String>(1);
            beforeIdSet.add("any_public_listener");
            adfLifecycle.addPagePhaseListener(listener, id, beforeIdSet,
                                              null);
        }
    }

    /**
     * The before set names the page parameter listener, the update binding listener and
     * any_public_listener. The after set names the contextual event dispatch listener. These ids,
     * not the registration order, carry the ordering constraints.
     */
    private static void registerSyncNavigationStateListener(ADFLifecycleImpl adfLifecycle) {
        SyncNavigationStateListener listener = new SyncNavigationStateListener();
        String id = listener.getClass().getName();
        
        if (adfLifecycle.getPagePhaseListener(id) == null) {
            Set<String> beforeIdSet = new HashSet<String>(3);
            beforeIdSet.add("any_public_listener");
            // ordered relative to the update binding listener
            beforeIdSet.add(ADFM_UPDATE_BINDING_LISTENER_ID);
            beforeIdSet.add(PageParameterPagePhaseListener.class.getName());

            // ordered relative to the DispatchContextualEventListener
            Set<String> afterIdSet = new HashSet<String>(3);
            afterIdSet.add(DISPATCH_CONTEXTUAL_EVENTS_LISTENER_ID);

            adfLifecycle.addPagePhaseListener(listener, id, beforeIdSet,
                                              afterIdSet);
        }
    }

    /**
     * Add the phase listener that manages NewWindowState
     */
    private static void registerNewWindowStateListener(ADFLifecycleImpl adfLifecycle) {

        NewWindowStateListener listener = new NewWindowStateListener();
         String id = listener.getClass().getName();
        if (adfLifecycle.getPagePhaseListener(id) == null) {
            // ordered relative to the update binding listener
            Set<String> beforeIdSet = new HashSet<String>(2);
            beforeIdSet.add("any_public_listener");
            beforeIdSet.add(ADFM_UPDATE_BINDING_LISTENER_ID);
            adfLifecycle.addPagePhaseListener(listener, id, beforeIdSet,
                                              null);
        }
    }

    /**
     * Add the phase listener that manages SaveState
     */
    private static void registerSaveStateListener(ADFLifecycleImpl adfLifecycle) {

        SaveStateListener listener = new SaveStateListener();
        String id = listener.getClass().getName();
        if (adfLifecycle.getPagePhaseListener(id) == null) {
            adfLifecycle.addPagePhaseListener(listener, id, null, null);
        }
    }

    /**
     * Add the phase listener that manages SavePoint Restore
     */
    private static void registerSavePointRestoreListener(ADFLifecycleImpl adfLifecycle) {

        SavePointRestoreListener listener = new SavePointRestoreListener();
        String id = listener.getClass().getName();

        if (adfLifecycle.getPagePhaseListener(id) == null) {
            Set<String> beforeIdSet = new HashSet<String>(3);
            beforeIdSet.add("any_public_listener");
            // The ordering constraint refers to SyncNavigationStateListener by its class name,
            // matching the id used in registerSyncNavigationStateListener.
            beforeIdSet.add(SyncNavigationStateListener.class.getName());
            adfLifecycle.addPagePhaseListener(listener, id, beforeIdSet,
                                              null);
        }
    }


    /**
     * Load the debug facade classes as bean instances. This is only done when
     * the JVM runs with debug enabled (-Xdebug or -agentlib:jdwp), or when
     * that cannot be determined.
     */
    private static void loadDebugFacades() {
        // are we running with debug on?
        boolean debug = false;

        RuntimeMXBean mxb;
        try {
            mxb = getRuntimeMXBean();

            // getRuntimeMXBean returns null on any failure, and that case is treated as debug
            // mode.
            if (mxb == null) {
                if(LOG.isFine())
                    LOG.fine("Cannot find ManagementFactory.  Assuming ADFDebugger must be registered.");
                debug = true;
            } else {
                List<String> jvmArgs = mxb.getInputArguments();

                // first, check to see if -Xdebug is in the arguments
                if (!jvmArgs.contains(DEBUG_14)) {

                    // next, look for the form:
                    // -agentlib:jdwp[=options]
                    for (String arg : jvmArgs) {
                        if (arg.startsWith(DEBUG_15)) {
                            // we're running with debug on
                            debug = true;
                            break;
                        }
                    }
                } else {
                    debug = true;
                }
            }
        } catch (Throwable t) {
                // If the debug mode cannot be determined, assume the
                // debugger must be registered
              debug = true;
        }


        // only register handlers if we are in debug mode
        if (debug) {
            LOG.info("Initializing ADF Debugger");

            // register all of the debug facades
            ClassLoader loader =
                Thread.currentThread().getContextClassLoader();
            for (String debugFacadeClass : DEBUG_FACADE_CLASSES) {
                Class clazz;
                try {
                    clazz = loader.loadClass(debugFacadeClass);
                    // The instance is created only for the side effects of its construction and is
                    // then discarded. This needs an accessible no-arg constructor. Each class
                    // fails on its own, and the remaining ones are still loaded.
                    clazz.newInstance();
                } catch (Exception e) {
                    LOG.severe(e);
                }
            }
        }
    }

    private static RuntimeMXBean getRuntimeMXBean(){
       
        // Runs privileged so that reading the runtime bean is not blocked by the caller's
        // permissions. Any Throwable becomes null.
        return AccessController.doPrivileged(new PrivilegedAction<RuntimeMXBean>(){

            @Override
            public RuntimeMXBean run() {
                try{
                return ManagementFactory.getRuntimeMXBean();
                }
                catch(Throwable t)
                {
                    return null;
                }
            }
        });
    }
    /**
     * Sets the provider on the shared lifecycle instance and replaces whatever was set before.
     */
    private static void initializePreNavigateEventProvider() {

        PreNavigateEventProvider provider = new PreNavigateEventProviderImpl();
        ADFLifecycleImpl adfLifecycle = ADFLifecycleImpl.getInstanceImpl();
        adfLifecycle.setPreNavigateEventProvider(provider);
    }
}
