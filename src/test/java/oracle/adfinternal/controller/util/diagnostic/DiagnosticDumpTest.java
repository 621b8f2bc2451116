/*
 * Points the incident directory at a temporary folder, drives the example application into a 500
 * error by calling a task flow document that does not exist, then looks through the written files
 * for the full dump and checks its contents.
 */
package oracle.adfinternal.controller.util.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.adfinternal.controller.application.ExampleApplication;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the example application to an incident, a call to a task flow
 * document that does not exist, and reads the diagnostic dump written for it.
 */
public class DiagnosticDumpTest
{
  @Test
  public void writesDumpOnIncident(@TempDir Path incidentDir) throws Exception
  {
    // Set before the application starts, so incidents are written into the temporary folder.
    System.setProperty("oracle.dfw.incidentDir", incidentDir.toString());
    ExampleApplication application = new ExampleApplication().start();
    try
    {
      ExampleApplication.Browser browser = application.newBrowser();
      browser.get("/faces/diagnose");
      // Starting the flow must give a normal page before the failing call is made.
      assertTrue(browser.click("start").body().contains("<title>Request</title>"));
      // This click calls the task flow in a document that does not exist.
      HttpResponse<String> error = browser.click("missing");
      assertEquals(500, error.statusCode());
      assertTrue(error.body().contains("Metadata document /WEB-INF/missing-flow.xml was not found."), error.body());
    }
    finally
    {
      application.stop();
      // Cleared in finally so the property does not reach other tests.
      System.clearProperty("oracle.dfw.incidentDir");
    }

    // the dump looks the missing document up again, a nested incident whose dump only says so
    String dump = null;
    // Files are picked by content, not by name; if several match, the last one read is kept.
    for (File file : incidentDir.toFile().listFiles())
    {
      String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
      if (text.contains("Request Details"))
        dump = text;
    }
    // The full dump is the file with request details; a nested dump lacks them.
    assertTrue(dump != null, "no full dump");
    assertTrue(dump.startsWith("Incident: ADFC-ControllerException"), dump);
    assertTrue(dump.contains("Request Method=POST"), dump);
    assertTrue(dump.contains("Requested Resource Name: /WEB-INF/missing-flow.xml"), dump);
    assertTrue(dump.contains("Current Task Flow: /WEB-INF/diagnose-flow.xml"), dump);
    // The dump includes the XML of the current task flow definition.
    assertTrue(dump.contains("<task-flow-definition id=\"diagnose\">"), dump);
    assertTrue(dump.contains("View Port Hierarchy"), dump);
    assertTrue(dump.contains("task flow /WEB-INF/diagnose-flow.xml#diagnose"), dump);
  }
}
