/*
 * Checks the remote task flow query in two ways: through the example application's /rtfquery
 * servlet over HTTP, and directly through TaskFlowRegistrySAXHandler on a small inline registry.
 * The first test flattens each task-flow-descriptor element of the XML reply into one string of
 * its attributes and input parameters, so that the whole reply compares as a set regardless of
 * order. The second checks that only remote-invocable descriptors are kept and that a parameter of
 * a skipped descriptor does not carry over to the next one.
 */
package oracle.adfinternal.controller.rtfquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.rc.TaskFlowDescriptor;
import oracle.adfinternal.controller.application.ExampleApplication;
import oracle.adfinternal.controller.util.SecureParserFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The remote task flow query servlet of the example application, and the
 * registry parsing behind it.
 */
public class RemoteTaskFlowQueryTest
{
  @Test
  public void listsTheRemoteInvocableTaskFlows() throws Exception
  {
    // The application runs until the finally block below stops it, even when an assertion fails.
    ExampleApplication application = new ExampleApplication().start();
    try
    {
      HttpResponse<String> response = application.newBrowser().get("/rtfquery");
      // The body is the failure message, so a server error shows its output.
      assertEquals(200, response.statusCode(), response.body());
      assertTrue(response.headers().firstValue("Content-Type").get().startsWith("text/xml"));

      // The reply is turned into bytes as UTF-8 before parsing, which keeps the non-ASCII
      // characters in the expected display name intact.
      NodeList flows = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(response.body().getBytes(StandardCharsets.UTF_8)))
        .getElementsByTagName("task-flow-descriptor");
      Set<String> found = new TreeSet<>();
      for (int i = 0; i < flows.getLength(); i++)
      {
        Element flow = (Element)flows.item(i);
        StringBuilder text = new StringBuilder();
        // Attributes are read in a fixed order; getAttribute yields an empty string for one that
        // is absent, which gives the bare "description=" expected below.
        for (String name : new String[] { "path", "id", "type", "display-name", "description",
                                          "uses-page-fragments", "train", "library-internal", "remote-invocable" })
          text.append(name).append('=').append(flow.getAttribute(name)).append(' ');
        // getElementsByTagName searches every descendant, so nested parameters are found too.
        NodeList parameters = flow.getElementsByTagName("input-parameter");
        for (int j = 0; j < parameters.getLength(); j++)
        {
          Element parameter = (Element)parameters.item(j);
          text.append(parameter.getAttribute("name")).append(':').append(parameter.getAttribute("value"));
        }
        found.add(text.toString());
      }
      // Basket has no input parameters; catalog has one, category, whose value is an EL
      // expression.
      assertEquals(Set.of(
        "path=/WEB-INF/catalog-flow.xml id=basket type=task-flow-definition display-name=Basket description= " +
          "uses-page-fragments=false train=false library-internal=false remote-invocable=true ",
        "path=/WEB-INF/catalog-flow.xml id=catalog type=task-flow-definition display-name=Catalog – Café " +
          "description=Browses one category uses-page-fragments=false train=false library-internal=false " +
          "remote-invocable=true category:#{pageFlowScope.category}"), found, response.body());
    }
    finally
    {
      application.stop();
    }
  }

  @Test
  public void inputParametersOfALocalTaskFlowStayOutOfTheNextRemoteOne() throws Exception
  {
    // The local descriptor with a parameter comes first, so a parameter kept from it would show up
    // on the remote one that follows.
    String registry =
      "<task-flow-registry>" +
      "<task-flow-descriptor path='/a.xml' id='local' remote-invocable='false'>" +
      "<input-parameter name='p' value='1'/></task-flow-descriptor>" +
      "<task-flow-descriptor path='/b.xml' id='remote' remote-invocable='true'/>" +
      "</task-flow-registry>";
    TaskFlowRegistrySAXHandler handler = new TaskFlowRegistrySAXHandler();
    SecureParserFactory.getSAXParser().parse(new ByteArrayInputStream(registry.getBytes(StandardCharsets.UTF_8)),
                                             handler);
    Map<TaskFlowId, TaskFlowDescriptor> remote = handler.getRemoteFlowDescriptors();
    // Only the remote-invocable descriptor is returned.
    assertEquals(Set.of(new TaskFlowId("/b.xml", "remote")), remote.keySet());
    // The remote descriptor must have an empty parameter map.
    assertEquals(Map.of(), remote.get(new TaskFlowId("/b.xml", "remote")).getInputParameters());
  }
}
