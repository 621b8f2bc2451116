/*
 * Builds a plain-text ADFc diagnostic dump for an incident and returns it as the writer's
 * DumpResult. executeDump is the only entry point. It sets a shared LogUtils flag so that a nested
 * call only writes a note, and resets the flag in finally. For a synchronous incident with a
 * FacesContext present, it runs six sections in a fixed order: manifest, security, request,
 * metadata, view ports and bindings. Each section sits in its own Throwable guard, so one failing
 * section does not stop the rest. Last, it clears the per-view-port diagnostic maps, which the
 * metadata section reads the requested resource name from.
 */
package oracle.adfinternal.controller.util.diagnostic;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.faces.context.ExternalContext;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.internal.binding.RegionUtils;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adf.controller.metadata.provider.ParsingConfig;
import oracle.adf.controller.metadata.provider.ParsingConfigImpl;
import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ControllerState;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.dfw.common.DiagnosticsCategory;
import oracle.dfw.dump.ComponentDiagnosticDump;
import oracle.dfw.dump.DiagnosticDump;
import oracle.dfw.dump.DumpContext;
import oracle.dfw.dump.DumpExecutionException;
import oracle.dfw.dump.DumpResult;
import oracle.dfw.dump.DumpWriter;
import oracle.dfw.dump.DumpWriterException;
import oracle.dfw.incident.IncidentFacts;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOResolver;
import oracle.mds.core.MetadataObject;

import org.w3c.dom.Document;

/**
 * Diagnostic dump for dumping ADFc content.
 */
public class AdfcDiagnosticDump extends ComponentDiagnosticDump {

  //
  // Attributes
  //
  private static final String OWNER = "adf";
  private static final String NAME = "AdfcDiagnosticDump";
  private static final String DESCRIPTION = "ADFc Diagnostic Dump";
  /**
   * Request headers are dumped only when their name starts with this prefix; the match is
   * case-sensitive.
   */
  private static final String ADF_PREFIX = "Adf";
  /**
   * Written before the stack trace of any section that throws, so a reader can tell a failed
   * section from empty output.
   */
  private static final String DUMP_FAILED = "Unhandled Throwable while creating " +
                                            "diagnostic dump: ";


  public AdfcDiagnosticDump()
  {
    super();
  }

  /**
   *  Get the name of the Diagnostic Dump owner to uniquely identify the dump content.
   *  @return owner - Returns the name of the owner of this dump
   *  @see DiagnosticDump#getOwner
   */
  public String getOwner() {
    return OWNER;
  }

  /**
   *  Get the name of the Diagnostic Dump to uniquely identify it by owner name.
   *  @return name - Returns the name of the Diagnostic Dump
   *  @see DiagnosticDump#getName
   */
  public String getName() {
    return NAME;
  }

  /**
   *  Get the run mode of this Diagnostic Dump.  This can be either
   *  synchronous or asynchronous.  See the documentation of DumpRunMode for
   *  details of the different modes available.
   *  @return DumpRunMode - Gets the run mode of this Diagnostic Dump
   *  @see DiagnosticDump#getRunMode
   */
  public DiagnosticDump.DumpRunMode getRunMode() {
    // Reported as synchronous; the state sections below read current instances such as the
    // FacesContext and AdfcContext, and executeDump only interrogates them when the incident facts
    // say the incident is synchronous.
    return DumpRunMode.SYNCHRONOUS;
  }

  /**
   *  Get the set of diagnostic categories categorizing the type of dump.
   *  @return the categories of this Diagnostic Dump
   *  @see DiagnosticDump#getDumpCategories
   */
  public EnumSet<DiagnosticsCategory> getDumpCategories() {
    return EnumSet.of(DiagnosticsCategory.PROCESS);
  }

  /**
   * Gets a description of the Diagnostic Dump operation.  Use this
   * description to provide information about what the Diagnostic Dump
   * does.
   * @return description of dump
   * @see DiagnosticDump#getDumpDescription
  */
  public String getDumpDescription() {
    return DESCRIPTION;
  }

  /**
   * Writes the ADFc state (version, security, request, metadata, view port
   * and binding container details) to the dump.
   *
   * @param dumpContext DumpContext to allow writing of dump output
   * @return the DumpResult with information about the
   *         dump execution and all dump content created
   * @see DiagnosticDump#executeDump
   * @see DumpResult
   */
  public DumpResult executeDump(DumpContext dumpContext) throws DumpExecutionException,
                                                                DumpWriterException {
    // Every section writes into this one writer, and its accumulated result is what every path
    // returns.
    DumpWriter     dw = new DumpWriter(dumpContext);
    dw.dumpln(DESCRIPTION);

    // While the flag is set another dump is already running, so this call writes a single note and
    // returns without touching application state.
    if (LogUtils.isCreatingIncidentDump()) {
      dw.dumpln("Recursive call to Diagnostic Dump.");
      return dw.getDumpResult();
    }

    try {
      // Set before any section runs; the finally below always resets it, even when an Error
      // escapes the Exception catch.
      LogUtils.setCreatingIncidentDump(true);
      IncidentFacts facts = dumpContext.getIncidentFacts();
      if (facts.isSynchronous()) {
        if (!(JsfInterface.getInstance().isFacesContextPresent())) {
          dw.dumpln("No FacesContext available - unable to interrogate application state");
        }
        else {
          // Each section has its own catch of Throwable, so a failure prints DUMP_FAILED and a
          // stack trace and the next section still runs.
          try {
            dumpManifestInfo(dw);
          } catch (Throwable t) {
            dw.dumpln(DUMP_FAILED);  dumpThrowable(dw, t);
          }

          try {
            dumpSecurityContext(dw);
          } catch (Throwable t) {
            dw.dumpln(DUMP_FAILED);  dumpThrowable(dw, t);
          }

          try {
            dumpRequestDetails(dw);
          } catch (Throwable t) {
            dw.dumpln(DUMP_FAILED);  dumpThrowable(dw, t);
          }

          try {
            // This section reads REQUESTED_RESOURCE_NAME from the root view port's diagnostic
            // info, so it must run before clearDiagnosticInfo below wipes those maps.
            dumpMetadataLayer(dw);
          } catch (Throwable t) {
            dw.dumpln(DUMP_FAILED);  dumpThrowable(dw, t);
          }

          try {
            dumpViewPortHierarchy(dw);
          } catch (Throwable t) {
            dw.dumpln(DUMP_FAILED);  dumpThrowable(dw, t);
          }

          try {
            dumpBindingContainerHierarchy(dw);
          } catch (Throwable t) {
            dw.dumpln(DUMP_FAILED);  dumpThrowable(dw, t);
          }
          
        }
      }
      else {
        dw.dumpln("No ADFc state available for asynchronous dump");
      }
      
      // Runs on both the synchronous and the asynchronous path, after every section, and catches
      // its own failures.
      clearDiagnosticInfo(dw);
    }
    catch (Exception e) {
      // Only Exceptions are reported here; other Throwables raised outside the per-section guards
      // propagate after the finally resets the flag.
      dw.dumpln("Unable to create dump due to unhandled Exception: " +
                e.toString());
    }
    finally {
      LogUtils.setCreatingIncidentDump(false);
    }
    return dw.getDumpResult();
  }

  private void dumpRequestDetails(DumpWriter dw) {
    // Without an AdfcContext the whole section, heading included, is omitted.
    AdfcContext adfcContext = getAdfcContext(dw);
    if (adfcContext != null) {
      dw.dumpln();
      dw.dumpln("Request Details\n---------------");

      // Try to get context info from the External Context:
      ExternalContext context = null;
      // These stay empty for a non-HTTP request or when the lookup throws, so the output shows
      // "Request Method=" with no value.
      String method = "";
      String requestUrl = "";
      try {
        JsfInterface jsf = JsfInterface.getInstance();
        context = jsf.getExternalContext();
        Object requestObject = context.getRequest();
        if (requestObject instanceof HttpServletRequest) {
          HttpServletRequest request = (HttpServletRequest)requestObject;
          method = request.getMethod();
          requestUrl = request.getRequestURL().toString();
        }
      } catch (Exception e) {
        // Ignored; a missing context is reported below
      }

      // context is null only when the ExternalContext lookup itself failed or returned null. If
      // getRequest threw after that, the section still prints, using the empty defaults.
      if (context == null) {
        dw.dumpln("No ExternalContext available");
      }
      else {
        dumpValuePair(dw, "Request Method", method);
        dumpValuePair(dw, "Request URL",    requestUrl);

        dumpValuePair(dw, "Request Path",   context.getRequestPathInfo());

        dw.dumpln("");
        dw.dumpln("Request Headers\n");
        Map<String, String> map = context.getRequestHeaderMap();
        for (Map.Entry<String, String> entry : map.entrySet()) {
          // For example, a header named AdfFoo is printed, but adfFoo or X-Adf are not.
          if (entry.getKey().startsWith(ADF_PREFIX))
            dumpValuePair(dw, entry.getKey(), entry.getValue());
        }
      }
    }
  }

  private void dumpValuePair(DumpWriter dw, String key, String value) {
    // A null value is printed as the text null by String.format.
    dw.dumpln(String.format("%s=%s", key, value));
  }

  /**
   * Clear any diagnostic info that has been added to view ports during the
   * running of this dump.  Call this last, after all other dumps have been
   * executed.
   */
  private void clearDiagnosticInfo(DumpWriter dw) {
    // Catches Throwable so a failure while clearing only adds a note and never discards the dump
    // result.
    try {
      AdfcContext adfcContext = getAdfcContext(dw);
      if (adfcContext != null) {
        ViewPortContextImpl rootViewPort =
                            adfcContext.getCurrentRootViewPort();
        if (rootViewPort != null) {
          clearDiagnosticInfo(adfcContext, rootViewPort);
        }
      }
    } catch (Throwable t) {
      dw.dumpln("Unable to clear diagnostic info.");
    }
  }

  /**
   * Depth-first walk of the view port tree. It clears this port's map in place, then recurses into
   * each child resolved by id through ControllerState. Ids that resolve to no view port are
   * skipped.
   */
  private void clearDiagnosticInfo(AdfcContext adfcContext,
                                   ViewPortContextImpl viewPort) {
    Map<String, String> info = viewPort.getDiagInfo();
    if (info != null && !info.isEmpty()) {
      info.clear();
    }

    Collection<String> viewPortIds = viewPort.getChildViewPortIds();
    ControllerState state = adfcContext.getControllerState();
    ViewPortContextImpl child = null;
    for (String id : viewPortIds) {
      child = state.getViewPort(id);
      if (child != null) {
        clearDiagnosticInfo(adfcContext, child);
      }
    }
  }

  /**
   * Returns null after writing a note when the current instance cannot be obtained. Each section
   * calls this separately, so the note can appear once per section, and callers skip their output
   * on null.
   */
  private AdfcContext getAdfcContext(DumpWriter dw) {
    AdfcContext adfcContext = null;
    try {
      adfcContext = AdfcContext.getCurrentInstance();
    } catch (Throwable t) {
      dw.dumpln("Unable to interrogate ADFc state");
    }
    return adfcContext;
  }

  private void dumpViewPortHierarchy(DumpWriter dw) {
    AdfcContext adfcContext = getAdfcContext(dw);
    if (adfcContext != null) {
      dw.dumpln();
      dw.dumpln("View Port Hierarchy\n------------------");
      ViewPortContextImpl rootViewPort =
                          adfcContext.getCurrentRootViewPort();
      if (rootViewPort == null) {
        dw.dumpln("No active root view port");
      }
      else {
        // The hierarchy text comes entirely from the root view port's dumpStructure, which is
        // given the context for resolving child ports.
        dw.dumpln(rootViewPort.dumpStructure(adfcContext, 0).toString());
      }
    }
  }

  private void dumpBindingContainerHierarchy(DumpWriter dw) {
    // There are no local checks here; any exception from the binding hierarchy lookup is reported
    // by executeDump's guard for this section.
    dw.dumpln();
    dw.dumpln("Binding Container Hierarchy\n---------------------------");
    dw.dumpln(RegionUtils.getBindingHierarchyDump());
  }

  private void dumpSecurityContext(DumpWriter dw) {
    dw.dumpln();
    SecurityContext sc = null;
    // If the security context cannot be obtained, a note is written and the heading is skipped; a
    // null context also prints nothing beyond the blank line.
    try {
      sc = ADFContext.findCurrent().getSecurityContext();
    } catch (Throwable t) {
      dw.dumpln("Unable to get SecurityContext");
    }

    if (sc != null) {
      dw.dumpln("Security Context\n----------------");
      dw.dumpln("User Name: " + sc.getUserName());
      dw.dumpln("Principals: ");
      // Roles are listed one per line, indented by two spaces, under the Principals label.
      for (String role : sc.getUserRoles()) {
        dw.dumpln("  " + role);
      }
    }
  }
  
  private void dumpMetadataLayer(DumpWriter dw) {
    dw.dumpln();

    // Dump the metadata service, if it supports dumping
    MetadataService service = MetadataService.getInstance();
    // The service's own state is dumped only if it implements Dumpable; otherwise nothing is
    // written for it.
    if (service instanceof Dumpable) {
      ((Dumpable)service).dump(dw);
    }

    AdfcContext adfcContext = getAdfcContext(dw);
    if (adfcContext != null) {
      ViewPortContextImpl viewPort =
                          adfcContext.getCurrentViewPort();
      if (viewPort != null) {
        ViewPortContextImpl rootViewPort =
                            adfcContext.getCurrentRootViewPort();

        // Dump the requested resource's MDS document
        String requestedResourceName =
                 rootViewPort.getDiagInfo().get(
                   DiagnosticValue.REQUESTED_RESOURCE_NAME.toString());
        // A null name is printed as null, and document retrieval is then skipped; the task flow
        // part below still runs.
        dw.dumpln("Requested Resource Name: " + requestedResourceName);
        dw.dumpln();

        if (requestedResourceName != null) {
          Document document = getDocumentFromMOResolver(dw,
                                                        requestedResourceName);
          // Serialized so it can be compared with the session's copy; a null document serializes
          // to null.
          String fromMOResolver = getDocumentAsString(document);
          dumpDocumentXML(dw, document);
          
          // If the document from the session is different, dump this, too
          document = getDocumentFromMDSSession(dw, requestedResourceName);
          String fromSession = getDocumentAsString(document);
          // The session copy is printed only when it exists and its XML differs. For example, a
          // null resolver document with a non-null session document compares unequal, so the
          // session copy is printed.
          if (fromSession != null && !fromSession.equals(fromMOResolver))
            dumpDocumentXML(dw, document);

          // Also dump the document as retrieved via
          // MetadataService.getMetadataResources()
          getDocumentFromAdfcAndDumpDocumentXML(dw, requestedResourceName);
        }

        // Dump the current task flow document
        TaskFlowId taskFlowId =
                    viewPort.getTaskFlowContext().getTaskFlowId();
        // Without a task flow id, no task flow document is dumped.
        if (taskFlowId != null) {
          dw.dumpln("Current Task Flow: " + taskFlowId.getDocumentName());
          dw.dumpln();
          getDocumentFromAdfcAndDumpDocumentXML(dw,
                                                taskFlowId.getDocumentName());
        }
      }
    }
  }

  private void getDocumentFromAdfcAndDumpDocumentXML(DumpWriter dw,
                                                     String resourceName) {
    // A null name writes nothing at all, not even the heading.
    if (resourceName == null)
      return;

    dw.dumpln("Calling MetadataService.getMetadataResources()");
    dw.dumpln();

    // Use ADFc to retrieve the resource
    ParsingConfig config = new ParsingConfigImpl(resourceName);
    // The lookup config asks for DOM preservation. Returned resources that are not Dumpable are
    // skipped without any message.
    config.setPreserveDOM(true);
    MetadataService service = MetadataService.getInstance();
    try {
      List<MetadataResource> resources = 
                  service.getMetadataResources(config);
      if (resources == null || resources.isEmpty()) {
        dw.dumpln("Did not find MetadataResource(s) " + resourceName +
                  " by calling MetadataService.getMetadataResources()");
      }
      else {
        for (MetadataResource resource : resources) {
          if (resource instanceof Dumpable) {
            ((Dumpable)resource).dump(dw);
          }
        }
      }
    }
    catch (Throwable t) {
      // Failures here print only the stack trace, without the DUMP_FAILED prefix, and do not stop
      // the rest of the metadata section.
      dumpThrowable(dw, t);
    }
  }

  /**
   * Returns null for a null document; the comparison in dumpMetadataLayer depends on this.
   */
  private String getDocumentAsString(Document document) {
    if (document != null) {
      return XmlUtil.getDocumentAsXml(document);
    }
    return null;
  }

  private void dumpDocumentXML(DumpWriter dw, Document document) {
    dw.dumpln("Document XML:  (AdfcDiagnosticDump.dumpDocumentXML())");
    // Printed in place of XML when no document was found.
    String xml = "Not Available\n";
    if (document != null) {
      xml = getDocumentAsString(document);
    }
    dw.dumpln(xml);
    dw.dumpln();
  }

  private Document getDocumentFromMDSSession(DumpWriter dw,
                                             String resourceName) {
    dw.dumpln("Calling MDSSession.getMetadataObject()");
    dw.dumpln();

    // Try to use the MDSSession to get the document for resourceName:
    MDSSession session =
      (MDSSession)ADFContext.findCurrent().getBaseMDSSessionAsObject();
    // The session lookup above is outside this try, so a failure there propagates to executeDump's
    // metadata guard and skips the rest of that section.
    try {
      MetadataObject mo = session.getMetadataObject(resourceName);
      if (mo != null) {
        return mo.getDocument();
      }
      else {
        dw.dumpln("Null MO found for " + resourceName);
      }
    }
    catch (Throwable t) {
      dumpThrowable(dw, t);
    }
    return null;
  }
  
  private Document getDocumentFromMOResolver(DumpWriter dw,
                                             String resourceName) {
    dw.dumpln("Calling MOResolver.getMetadataObjects()");
    dw.dumpln();

    // Try to use the MOResolver to get the document for resourceName:
    MDSSession session =
        (MDSSession)ADFContext.findCurrent().getBaseMDSSessionAsObject();
    try {
      Collection<MetadataObject> mos =
           MOResolver.getMetadataObjects(resourceName, session);
      if (mos == null || mos.isEmpty()) {
        dw.dumpln("Did not find MO(s) " + resourceName +
                  " by calling MOResolver.getMetadataObjects()");
      }
      else {
        // Only the first MetadataObject in the collection is used; any others are ignored.
        MetadataObject mo = mos.iterator().next();
        if (mo == null) {
          dw.dumpln("Null MO found for " + resourceName);
        }
        else {
          return mo.getDocument();
        }
      }
    }
    catch (Throwable t) {
      dumpThrowable(dw, t);
    }
    return null;
  }

  private void dumpThrowable(DumpWriter dw, Throwable t) {
    StringWriter writer = new StringWriter();
    // Writes the full printStackTrace output, including any causes, as one text block.
    t.printStackTrace(new PrintWriter(writer));
    String stackTrace = writer.toString();
    dw.dumpln(stackTrace);
  }

  private void dumpScopeMap(DumpWriter                     dw,
                            Map<? extends Object, ? extends Object> scopeMap,
                            String                         scopeName) {
    dw.dumpln();
    dw.dumpln(scopeName);
    // The regex dot matches any character other than a line terminator, so the underline is as
    // long as the heading; for example, "Session Scope" (13 characters) gets 13 dashes.
    String dashes = scopeName.replaceAll(".", "-");
    dw.dumpln(dashes);
    if (scopeMap.isEmpty()) {
      dw.dumpln("<empty map>");
    }
    else {
      for (Map.Entry<? extends Object, ? extends Object> e : scopeMap.entrySet()) {
        // Each entry is printed as "- key --> value", using the key's and value's toString.
        dw.dumpln(String.format("- %s --> %s", e.getKey(), e.getValue()));
      }
    }
  }

  /**
   * Dump the ADFc version information (contained in the manifest) of the
   * jar containing this class, if available.
   */
  private void dumpManifestInfo(DumpWriter dw) {
    dw.dumpln();
    dw.dumpln("ADFc Version Information:");
    Class<?> clazz = AdfcDiagnosticDump.class;
    String className = clazz.getSimpleName() + ".class";
    // Resolves this class's own .class file to find its container. A jar URL looks like
    // jar:file:/lib/a.jar!/pkg/AdfcDiagnosticDump.class.
    String classPath = clazz.getResource(className).toString();
    // Classes loaded from a directory give a file: URL, so no manifest is read for them.
    if (!classPath.startsWith("jar") &&
        !classPath.startsWith("zip")) {
      dw.dumpln("No manifest available");
    }
    else {
      try {
        // Keeps everything up to and including '!' and appends the manifest entry; the example
        // above becomes jar:file:/lib/a.jar!/META-INF/MANIFEST.MF.
        String manifestPath =
               classPath.substring(0, classPath.lastIndexOf('!') + 1) +
               "/META-INF/MANIFEST.MF";
        InputStream in = new URL(manifestPath).openStream();
        Manifest manifest;
        try {
          // The stream is closed in the inner finally even if parsing the manifest throws.
          manifest = new Manifest(in);
        } finally {
          in.close();
        }
        // Only the main attributes are printed, each as "  key = value"; per-entry sections of the
        // manifest are not dumped.
        Attributes attrs = manifest.getMainAttributes();
        for (Map.Entry<Object, Object> entry : attrs.entrySet()) {
          dw.dumpln(String.format("  %s = %s", entry.getKey(),
                                  entry.getValue()));
        }
      }
      catch (IOException ioe) {
        // A malformed URL is also an IOException and lands here. Other failures, such as a null
        // resource URL, go to executeDump's guard for this section.
        dw.dumpln("Cannot read manifest");
      }
    }
  }
}
