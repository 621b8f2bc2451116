package oracle.adfinternal.controller.metadata.model.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.ParsingException;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TransactionType;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;
import oracle.adf.controller.metadata.model.beans.ManagedProperty;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adfinternal.controller.util.SecureParserFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Parses adfc-config and task-flow documents through
 * {@link MetadataResourceXmlImpl#parse}.
 */
public class MetadataParsingTest
{
  @Test
  public void parsesUnboundedFlowAndTaskFlowDefinitions() throws Exception
  {
    MetadataResource config = parse("adfc-config.xml", "/WEB-INF/adfc-config.xml");

    Set<String> types = new TreeSet<String>();
    for (Activity activity : config.getAdfActivities().values())
      types.add(activity.getType());
    assertEquals(new TreeSet<String>(Set.of("view", "url-view", "router", "method-call", "task-flow-call",
                                            "task-flow-return", "parent-action", "save-point-restore")),
                 types);

    Map<ActivityId, ControlFlowRule> rules = config.getAdfControlFlowRules();
    ControlFlowRule home = rules.get(new ActivityId(null, "home"));
    assertEquals(Set.of("go", "decide"), home.getOutcomeOnlyCases().keySet());
    assertEquals(new ActivityId(null, "other"),
                 home.getOutcomeOnlyCases().get("go").getTargetActivityId());
    assertNotNull(rules.get(new ActivityId(null, "*")).getOutcomeOnlyCases().get("home"));

    ManagedBean counter = config.getManagedBeans().get("counter");
    assertEquals(ManagedBeanScopeType.session, counter.getScope());
    ManagedProperty names = counter.getManagedProperties().get(1);
    assertEquals("names", names.getPropertyName());
    assertEquals(2, names.getListEntries().size());
    assertEquals("k", config.getManagedBeans().get("labels").getMapEntries().get(0).getKey());

    MetadataResource flows = parse("flows.xml", "/WEB-INF/flows.xml");
    TaskFlowId flowId = new TaskFlowId("/WEB-INF/flows.xml", "flow");
    TaskFlowDefinition flow = flows.getTaskFlowDefinitions().get(flowId);
    assertEquals(new ActivityId(flowId, "first"), flow.getDefaultActivityId());
    assertEquals(new TaskFlowId("/WEB-INF/flows.xml", "base"), flow.getTemplateId());
    assertTrue(flow.isTrain());
    assertEquals(TransactionType.NEW_TRANSACTION, flow.getTransactionType());
    assertEquals(Set.of("start"), flow.getInputParameters().keySet());
    assertEquals(Set.of("total"), flow.getReturnValues().keySet());
    // the template's view and wildcard rule are part of the flow
    assertNotNull(flow.getActivities().get(new ActivityId(flowId, "failed")));
    assertNotNull(flow.getControlFlowRules().get(new ActivityId(flowId, "*")));
    assertTrue(flows.getTaskFlowDefinitions().get(new TaskFlowId("/WEB-INF/flows.xml", "base")).isTemplate());
  }

  @Test
  public void wrongRootElementNamesTheDocument() throws Exception
  {
    ParsingException e = assertThrows(ParsingException.class,
                                      () -> parse("wrong-root.xml", "/WEB-INF/wrong-root.xml"));
    assertTrue(e.getMessage().contains("/WEB-INF/wrong-root.xml"), e.getMessage());
  }

  @Test
  public void defaultActivityOutsideTheFlowNamesTheDocument() throws Exception
  {
    ParsingException e = assertThrows(ParsingException.class,
                                      () -> parse("no-default.xml", "/WEB-INF/no-default.xml"));
    assertTrue(e.getMessage().contains("/WEB-INF/no-default.xml"), e.getMessage());
    assertTrue(e.getMessage().contains("missing"), e.getMessage());
  }

  private static MetadataResource parse(String file, String documentName) throws Exception
  {
    try (InputStream in = MetadataParsingTest.class.getResourceAsStream("/metadata/" + file))
    {
      Document document = SecureParserFactory.getDocumentBuilder().parse(in);
      return MetadataResourceXmlImpl.parse(document, documentName, file, false, false, true, false);
    }
  }
}
