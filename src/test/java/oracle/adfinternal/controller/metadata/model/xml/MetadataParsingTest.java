/*
 * Tests the XML parsing of controller metadata. The parse helper loads a file from /metadata with
 * the secure document builder and passes its DOM to MetadataResourceXmlImpl.parse together with a
 * document name, which is the path that TaskFlowIds and error messages carry. The parsing tests
 * check activities, control flow rules, managed beans, task flow attributes and the merging of a
 * template into a flow, and that parse errors name the document. The setter test parses single
 * elements under a mutable ParsingContext and checks that each setter changes both the object and
 * its DOM node. A resource parsed only to keep its DOM refuses edits.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.ParsingException;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TransactionType;
import oracle.adf.controller.metadata.model.VisibilityType;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;
import oracle.adf.controller.metadata.model.beans.ManagedProperty;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adf.controller.metadata.provider.ParsingConfig;
import oracle.adf.controller.metadata.provider.ParsingConfigImpl;
import oracle.adfinternal.controller.metadata.model.beans.xml.MapEntryXmlImpl;
import oracle.adfinternal.controller.util.SecureParserFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Parses adfc-config and task-flow documents through
 * {@link MetadataResourceXmlImpl#parse}.
 */
public class MetadataParsingTest
{
  @Test
  public void parsesUnboundedFlowAndTaskFlowDefinitions() throws Exception
  {
    // The document name, not the file name, becomes the path of every id built from this resource.
    MetadataResource config = parse("adfc-config.xml", "/WEB-INF/adfc-config.xml");

    // Each activity type is collected once, so the check below proves that all eight types occur
    // and that no other type does.
    Set<String> types = new TreeSet<String>();
    for (Activity activity : config.getAdfActivities().values())
      types.add(activity.getType());
    assertEquals(new TreeSet<String>(Set.of("view", "url-view", "router", "method-call", "task-flow-call",
                                            "task-flow-return", "parent-action", "save-point-restore")),
                 types);

    Map<ActivityId, ControlFlowRule> rules = config.getAdfControlFlowRules();
    // Rules of the unbounded flow are keyed by ActivityIds that have no task flow.
    ControlFlowRule home = rules.get(new ActivityId(null, "home"));
    assertEquals(Set.of("go", "decide"), home.getOutcomeOnlyCases().keySet());
    // The "go" case of "home" targets "other", also in the unbounded flow.
    assertEquals(new ActivityId(null, "other"),
                 home.getOutcomeOnlyCases().get("go").getTargetActivityId());
    // The wildcard rule is stored under the id "*" like any other source activity.
    assertNotNull(rules.get(new ActivityId(null, "*")).getOutcomeOnlyCases().get("home"));

    ManagedBean counter = config.getManagedBeans().get("counter");
    assertEquals(ManagedBeanScopeType.session, counter.getScope());
    // Index 1 is the bean's second managed property in document order.
    ManagedProperty names = counter.getManagedProperties().get(1);
    assertEquals("names", names.getPropertyName());
    assertEquals(2, names.getListEntries().size());
    // Map entries keep document order; the first entry of "labels" has key "k".
    assertEquals("k", config.getManagedBeans().get("labels").getMapEntries().get(0).getKey());

    MetadataResource flows = parse("flows.xml", "/WEB-INF/flows.xml");
    // Task flow ids join the document name given to parse with the definition's id.
    TaskFlowId flowId = new TaskFlowId("/WEB-INF/flows.xml", "flow");
    TaskFlowDefinition flow = flows.getTaskFlowDefinitions().get(flowId);
    assertEquals(new ActivityId(flowId, "first"), flow.getDefaultActivityId());
    // The template lives in the same document, so its id shares the document path.
    assertEquals(new TaskFlowId("/WEB-INF/flows.xml", "base"), flow.getTemplateId());
    assertTrue(flow.isTrain());
    assertEquals(TransactionType.NEW_TRANSACTION, flow.getTransactionType());
    assertEquals(Set.of("start"), flow.getInputParameters().keySet());
    assertEquals(Set.of("total"), flow.getReturnValues().keySet());
    // the template's view and wildcard rule are part of the flow
    assertNotNull(flow.getActivities().get(new ActivityId(flowId, "failed")));
    assertNotNull(flow.getControlFlowRules().get(new ActivityId(flowId, "*")));
    // The template is also listed as a definition of its own, with its template flag set.
    assertTrue(flows.getTaskFlowDefinitions().get(new TaskFlowId("/WEB-INF/flows.xml", "base")).isTemplate());
  }

  @Test
  public void wrongRootElementNamesTheDocument() throws Exception
  {
    ParsingException e = assertThrows(ParsingException.class,
                                      () -> parse("wrong-root.xml", "/WEB-INF/wrong-root.xml"));
    // The message is also the failure text, so a failed check shows what was actually reported.
    assertTrue(e.getMessage().contains("/WEB-INF/wrong-root.xml"), e.getMessage());
  }

  @Test
  public void defaultActivityOutsideTheFlowNamesTheDocument() throws Exception
  {
    ParsingException e = assertThrows(ParsingException.class,
                                      () -> parse("no-default.xml", "/WEB-INF/no-default.xml"));
    assertTrue(e.getMessage().contains("/WEB-INF/no-default.xml"), e.getMessage());
    // The message also names the default activity id, "missing", that is not in the flow.
    assertTrue(e.getMessage().contains("missing"), e.getMessage());
  }

  @Test
  public void settersOfAMutableDocumentKeepTheObjectAndTheDomInStep() throws Exception
  {
    // Setters only write to the DOM when the context is mutable; the next test shows the other
    // case.
    ParsingContext pc = new ParsingContext.Builder().documentName("/WEB-INF/edit.xml").isMutable(true).build();

    MapEntryXmlImpl entry = MapEntryXmlImpl.parse(pc, element("<map-entry><key>k</key><value>v</value></map-entry>"));
    // The setter reports a change by returning true, and the getter then returns the new key.
    assertTrue(entry.setKey("k2"));
    assertEquals("k2", entry.getKey());

    Element paramNode = element("<input-parameter-definition><name>p</name></input-parameter-definition>");
    TaskFlowInputParameterXmlImpl param = (TaskFlowInputParameterXmlImpl)TaskFlowInputParameterXmlImpl.parse(pc, paramNode);
    // Setting required adds a required element after name.
    assertTrue(param.setRequired(true));
    // Setting the same value again returns false, since nothing changes.
    assertFalse(param.setRequired(true));
    assertEquals(List.of("name", "required"), childNames(paramNode));
    // Clearing the flag removes the element instead of writing a false value, leaving only name.
    assertTrue(param.setRequired(false));
    assertFalse(param.isRequired());
    assertEquals(List.of("name"), childNames(paramNode));

    Element visibilityNode = element("<visibility><url-invoke-allowed/></visibility>");
    VisibilityXmlImpl visibility = (VisibilityXmlImpl)VisibilityXmlImpl.parse(pc, visibilityNode);
    // DISALLOWED replaces the url-invoke-allowed child, and the getter reflects the new value.
    assertTrue(visibility.setInvokeUrlAllowed(VisibilityType.DISALLOWED));
    assertEquals(VisibilityType.DISALLOWED, visibility.invokeUrlAllowed());
    // UNSET removes the child completely, leaving the visibility element empty.
    assertTrue(visibility.setInvokeUrlAllowed(VisibilityType.UNSET));
    assertEquals(List.of(), childNames(visibilityNode));

    Element reentryNode = element("<task-flow-reentry><reentry-allowed/></task-flow-reentry>");
    TaskFlowReentryXmlImpl reentry = (TaskFlowReentryXmlImpl)TaskFlowReentryXmlImpl.parse(pc, reentryNode);
    // The reentry choices are exclusive: after these two calls only the outcome-dependent element
    // remains.
    assertTrue(reentry.setAllowed(false));
    assertTrue(reentry.setOutcomeDependent());
    assertEquals(List.of("reentry-outcome-dependent"), childNames(reentryNode));

    Element callNode = element("<method-call id=\"m\"><method>#{b.m}</method>" +
                               "<outcome><fixed-outcome>a</fixed-outcome></outcome></method-call>");
    // The default outcome is written into the method-call element.
    assertTrue(((MethodCallXmlImpl)MethodCallXmlImpl.parse(pc, callNode)).setDefaultOutcome("b"));
    // Parsing the same node again proves that the new outcome is in the DOM, not only in the first
    // object.
    assertEquals("b", MethodCallXmlImpl.parse(pc, callNode).getDefaultOutcome());

    Element caseNode = element("<control-flow-case><to-activity-id>x</to-activity-id>" +
                               "<transition>fade</transition></control-flow-case>");
    // The builder copies pc and adds the mobile flag, so the document name and mutability are
    // kept.
    ParsingContext mobile = new ParsingContext.Builder(pc).isMobile(true).build();
    // A null transition removes the transition element, leaving only to-activity-id.
    assertTrue(((ControlFlowCaseXmlImpl)ControlFlowCaseXmlImpl.parse(mobile, caseNode)).setTransition(null));
    assertEquals(List.of("to-activity-id"), childNames(caseNode));
  }

  @Test
  public void documentKeptForDiagnosticsIsNotMutable() throws Exception
  {
    ParsingConfig config = new ParsingConfigImpl("/WEB-INF/adfc-config.xml");
    // The DOM is kept, but the ParsingContext passed below is not mutable.
    config.setPreserveDOM(true);
    try (InputStream in = MetadataParsingTest.class.getResourceAsStream("/metadata/adfc-config.xml"))
    {
      Document document = SecureParserFactory.getDocumentBuilder().parse(in);
      MetadataResourceXmlImpl resource = (MetadataResourceXmlImpl)MetadataResourceXmlImpl.parse(
        document, config, new ParsingContext.Builder().documentName("/WEB-INF/adfc-config.xml").build());
      // With a context that is not mutable, the setter returns false and leaves the document
      // unchanged.
      assertFalse(resource.setExceptionHandlerId("home"));
      assertNull(XmlUtil.getChildByName(document.getDocumentElement(), "exception-handler"));
    }
  }

  private static Element element(String xml) throws Exception
  {
    // Parses the snippet as its own document and returns its root element, ready to be used as a
    // node to parse.
    return SecureParserFactory.getDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
  }

  private static List<String> childNames(Element element)
  {
    List<String> names = new ArrayList<String>();
    // Only child elements are listed, so whitespace and text nodes do not affect the comparisons.
    for (Element child : XmlUtil.getChildElements(element))
      names.add(child.getNodeName());
    return names;
  }

  private static MetadataResource parse(String file, String documentName) throws Exception
  {
    try (InputStream in = MetadataParsingTest.class.getResourceAsStream("/metadata/" + file))
    {
      Document document = SecureParserFactory.getDocumentBuilder().parse(in);
      // The file name is passed as well as the document name; the boolean flags are the same for
      // every test in this class.
      return MetadataResourceXmlImpl.parse(document, documentName, file, false, false, true, false);
    }
  }
}
