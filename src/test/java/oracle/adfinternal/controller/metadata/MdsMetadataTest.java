/*
 * Runs the metadata service against MDS-backed documents and checks the results. setUp swaps in a
 * context class loader that also sees two library folders, binds an ADF context to the thread and
 * installs the service factory. Most tests then go through MetadataService.getInstance(). The
 * tests cover merging the unbounded flow, a missing document, DOM edits through a mutable resource
 * with their audit events, mobile mutable copies, a provider whose resource changes between reads,
 * and dependency analysis. All tests share the thread's class loader and ADF context, so tearDown
 * restores the saved loader and unbinds the context.
 */
package oracle.adfinternal.controller.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.provider.AdfcResourceNameProvider;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adf.controller.metadata.provider.MetadataResourceProvider;
import oracle.adf.controller.metadata.provider.ParsingConfigImpl;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.ADFContext;
import oracle.adfinternal.controller.metadata.mds.ControllerDependencyAnalyzer;
import oracle.adfinternal.controller.metadata.model.mds.MdsElementFactory;
import oracle.adfinternal.controller.metadata.model.mds.MdsMetadataResource;
import oracle.adfinternal.controller.metadata.model.mds.MdsTaskFlowDefinition;
import oracle.adfinternal.controller.metadata.model.mds.MdsView;
import oracle.adfinternal.controller.metadata.model.xml.MetadataResourceXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;
import oracle.mds.audit.MDSSessionAuditSupport;
import oracle.mds.audit.event.MDSCustomAuditEvent;
import oracle.mds.core.MDSSession;
import oracle.mds.dependency.RecordingDependencyRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * Task-flow metadata through {@link MetadataService} on the MDS stand-in, as the
 * application sets it up: two libraries each bring a META-INF/adfc-config.xml.
 */
public class MdsMetadataTest
{
  /**
   * Task flow "flow" of /mds/flow.xml; ActivityIds are built from this same TaskFlowId so that map
   * lookups on the parsed flow match.
   */
  private static final TaskFlowId FLOW = new TaskFlowId("/mds/flow.xml", "flow");
  /**
   * The thread's original context class loader, kept so tearDown can restore it; it is also the
   * parent of the loader that setUp installs.
   */
  private static ClassLoader sLoader;

  @BeforeAll
  public static void setUp()
  {
    // Saved before it is replaced, because the replacement delegates to it and tearDown needs it
    // back.
    sLoader = Thread.currentThread().getContextClassLoader();
    // Both URLs end in a slash, so URLClassLoader reads them as directories rather than jar files.
    URL[] libs = { sLoader.getResource("mds/lib1/"), sLoader.getResource("mds/lib2/") };
    // Set before the service factory is installed, so resource lookups through the context loader
    // reach both libraries as well as the test class path.
    Thread.currentThread().setContextClassLoader(new URLClassLoader(libs, sLoader));
    // getCurrent binds a new context to this thread when none is bound; session() later reads the
    // MDS session through it.
    ADFContext.getCurrent();
    MetadataService.setFactory(new MetadataServiceFactoryImpl());
  }

  @AfterAll
  public static void tearDown()
  {
    // Puts back the loader saved in setUp, so later test classes on this thread do not see the two
    // library folders.
    Thread.currentThread().setContextClassLoader(sLoader);
    // Passing null removes the thread's context instead of binding another one.
    ADFContext.resetADFContext(null);
  }

  @Test
  public void mergesAdfcConfigsAndReadsTaskFlows()
  {
    MetadataService service = MetadataService.getInstance();
    // The unbounded flow is read from the adfc-config documents found through the class loader set
    // up in setUp.
    PageFlow unbounded = service.getAdfPageFlow();
    // Activities of the unbounded flow belong to no task flow, so their ids carry a null
    // TaskFlowId.
    assertNotNull(unbounded.getActivities().get(new ActivityId(null, "home")));
    assertNotNull(unbounded.getActivities().get(new ActivityId(null, "other")));
    // Both outcomes of "home" must be present; Set.of equality means no other outcome-only case
    // may exist.
    assertEquals(Set.of("go", "stay"),
                 unbounded.getControlFlowRules().get(new ActivityId(null, "home")).getOutcomeOnlyCases().keySet());
    assertEquals(Set.of("first", "second"), unbounded.getManagedBeans().keySet());

    TaskFlowDefinition flow = service.getTaskFlowDefinition(FLOW);
    // The template is referenced from another document, /mds/template.xml, so its id carries that
    // path.
    assertEquals(new TaskFlowId("/mds/template.xml", "base"), flow.getTemplateId());
    assertEquals(new ActivityId(FLOW, "first"), flow.getDefaultActivityId());
    // The wildcard rule is keyed by an ActivityId whose local id is "*".
    assertNotNull(flow.getControlFlowRules().get(new ActivityId(FLOW, "*")));
    // getActivity resolves an ActivityId directly, without first fetching the definition.
    assertEquals("view", service.getActivity(new ActivityId(FLOW, "failed")).getType());
  }

  @Test
  public void unknownDocumentIsNotFound()
  {
    // The lookup of a document that does not exist must throw, not return null.
    ControllerException e = assertThrows(ControllerException.class, () ->
      MetadataService.getInstance().getTaskFlowDefinition(new TaskFlowId("/mds/missing.xml", "x")));
    // The expected text is the message key formatted with the document path, so the message has to
    // name the missing document.
    assertEquals(ExceptionKey.METADATA_NOT_FOUND.getMessage("/mds/missing.xml"), e.getMessage());
  }

  @Test
  public void editsTaskFlowInTheDomWithAuditEvents()
  {
    // Audit events go to the session's shared audit support, which keeps events raised by earlier
    // tests.
    MDSSessionAuditSupport audit = session().getAuditSupport("ADF");
    // Cleared first so that the list compared below holds only this test's events.
    audit.clearRaisedEvents();
    MetadataServiceImpl service = (MetadataServiceImpl)MetadataService.getInstance();
    // The mutable resource is separate from the shared definition, as the last assertion of this
    // test checks.
    MdsMetadataResource resource =
      (MdsMetadataResource)service.getMutableMetadataResource("/mds/flow.xml", false, false, false);
    MdsTaskFlowDefinition flow = (MdsTaskFlowDefinition)resource.getMutableTaskFlowDefinition("flow");
    MdsElementFactory factory = resource.getElementFactory();
    // The view is created detached; it becomes part of the flow's DOM only through
    // addActivityAfter.
    MdsView view = (MdsView)factory.createView("/second.xhtml");
    assertTrue(resource.addTaskFlowDefinition(factory.createTaskFlowDefinition("added")));

    // The anchor activity comes from the mutable flow, and "second" becomes the id of the inserted
    // view.
    assertTrue(flow.addActivityAfter("second", "view", view, flow.getActivities().get(new ActivityId(FLOW, "first"))));
    // The page is changed after insertion, so the new value must reach the node already in the
    // document and raise its own event.
    assertTrue(view.setPageName("/changed.xhtml"));

    // Index 3 is the fourth child element of the flow node; this relies on the element layout of
    // /mds/flow.xml with the new view placed after "first".
    Node added = XmlUtil.getChildElements(flow.getNode()).get(3);
    assertEquals("second", XmlUtil.getAttributeText(added, "id"));
    assertEquals("/changed.xhtml", XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(added, "page")));
    // Each event is flattened to "type object document" so that the whole sequence compares as one
    // list.
    List<String> events = new ArrayList<String>();
    for (MDSCustomAuditEvent event : audit.getRaisedEvents())
      events.add(event.getEventType() + " " + event.getObjectName() + " " + event.getDocumentName());
    // Order matters: the events appear in the order of the calls, each naming /mds/flow.xml as its
    // document.
    assertEquals(List.of("addTaskFlowDefinition added /mds/flow.xml", "addActivity second /mds/flow.xml",
                         "setPageName /changed.xhtml /mds/flow.xml"), events);
    // the shared, immutable copy is unchanged
    assertNull(service.getTaskFlowDefinition(FLOW).getActivities().get(new ActivityId(FLOW, "second")));
  }

  @Test
  public void mutableCopyOfAMobileDocumentIsMobile()
  {
    MetadataServiceImpl service = (MetadataServiceImpl)MetadataService.getInstance();
    // The mutable copy of a document parsed as mobile must keep the mobile flag.
    assertTrue(((MetadataResourceXmlImpl)service.getMobileMutableMetadataResource(
      new ParsingConfigImpl("/mds/mobile.xml"))).isMobile());
  }

  @Test
  public void taskFlowFoundOnTheSecondReadOfAResourceThatIsNotDumpable()
  {
    // The real definition is fetched first so the fake resource can hand out this exact instance.
    TaskFlowDefinition flow = MetadataService.getInstance().getTaskFlowDefinition(FLOW);
    // the provider's one resource holds no task flow on the first read, the flow from then on
    AtomicInteger read = new AtomicInteger();
    // Every call of any provider method increments the counter, so only the first call yields a
    // resource with an empty flow map.
    MetadataResourceProvider provider = proxy(MetadataResourceProvider.class, (p, m, a) -> {
      Map<TaskFlowId, TaskFlowDefinition> flows = (read.getAndIncrement() == 0) ? Map.of() : Map.of(FLOW, flow);
      // The resource answers getTaskFlowDefinitions with the chosen map and returns null for every
      // other method.
      return List.of(proxy(MetadataResource.class,
                           (r, rm, ra) -> rm.getName().equals("getTaskFlowDefinitions") ? flows : null));
    });
    // createInstance builds a separate service from the fake providers without going through the
    // factory; the name provider returns null for every method.
    MetadataService service =
      MetadataServiceImpl.createInstance(provider, proxy(AdfcResourceNameProvider.class, (p, m, a) -> null));
    // Getting the same instance shows that the service asked the provider again after the first
    // read found nothing.
    assertSame(flow, service.getTaskFlowDefinition(FLOW));
  }

  /**
   * The unchecked cast holds because the proxy implements exactly the one given type, which has to
   * be an interface or Proxy throws.
   */
  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, InvocationHandler handler)
  {
    return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
  }

  @Test
  public void registersTaskFlowCallAndTemplateReferences() throws Exception
  {
    RecordingDependencyRegistry registry = new RecordingDependencyRegistry();
    // Analyzes the metadata object of /mds/flow.xml from the session and records each reference it
    // finds in the registry.
    new ControllerDependencyAnalyzer().analyzeMetadataObject(session().getMetadataObject("/mds/flow.xml"),
                                                             session(), registry);
    // A sorted set of the dependencies' string forms; any duplicates collapse.
    Set<String> found = new TreeSet<String>();
    for (RecordingDependencyRegistry.Dependency d : registry.getDependencies())
      found.add(d.toString());
    // Exactly two references are expected: flow to its template, and start to flow within the same
    // document.
    assertEquals(Set.of("/mds/flow.xml#flow -> /mds/template.xml#base", "/mds/flow.xml#start -> /mds/flow.xml#flow"),
                 found);
  }

  private static MDSSession session()
  {
    // The session is returned as Object and is the one shared by all contexts, so every test sees
    // the same documents.
    return (MDSSession)ADFContext.getCurrent().getBaseMDSSessionAsObject();
  }
}
