package oracle.adfinternal.controller.application;

import static oracle.adfinternal.controller.application.ExampleApplication.assertTitle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Save points in the example application: one created in a task flow is
 * stored in the database, listed with its description, restored by URL in
 * another session and deleted.
 */
public class SavePointRestoreTest
{
  @Test
  public void createsStoresAndRestoresSavePoint() throws Exception
  {
    ExampleApplication.Browser browser = sApplication.newBrowser();
    browser.get("/faces/savepoints");
    browser.click("trip");
    assertTrue(browser.click("paris").body().contains("Destination: Paris"));
    // The id is matched as 36 lowercase hex digits and hyphens, the length of a hyphenated UUID
    // (8+4+4+4+12 digits and 4 hyphens).
    Matcher saved = Pattern.compile("Saved as ([0-9a-f-]{36})").matcher(browser.click("save").body());
    assertTrue(saved.find());
    String id = saved.group(1);

    // the flow goes on; the listing shows the save point with its description
    browser.click("rome");
    assertTrue(browser.click("review").body().contains("Destination: Rome"));
    // The flow has moved on to Rome, yet the listing still describes Paris: the save point keeps
    // the state of the moment it was saved.
    assertTrue(browser.get("/faces/savepoints").body().contains("Save point " + id + ": Trip to Paris."));

    // another session restores the view and page-flow scope saved, and goes on from there
    ExampleApplication.Browser other = sApplication.newBrowser();
    // A new browser starts a session of its own, so the restore can find the save point only by
    // its id.
    HttpResponse<String> restored = other.get("/faces/adf.save-point-restore?adf.savePointId=" + id);
    assertEquals(200, restored.statusCode(), restored.body());
    assertTrue(restored.body().contains("<title>Trip</title>") && restored.body().contains("Destination: Paris"),
               restored.body());
    assertTrue(other.click("review").body().contains("Destination: Paris"));
    assertTrue(other.click("finish").body().contains("<title>Save points</title>"));

    // deleted, it is neither listed nor restored
    assertFalse(browser.get("/faces/savepoints?delete=" + id).body().contains(id));
    HttpResponse<String> gone = other.get("/faces/adf.save-point-restore?adf.savePointId=" + id);
    // Once deleted, a restore fails with 500 and the message names the id.
    assertEquals(500, gone.statusCode());
    assertTrue(gone.body().contains("Cannot read save point " + id), gone.body());
  }

  @Test
  public void implicitSavePointOfAnUnloadedWindowIsListedAndRestoredInAnotherBrowser() throws Exception
  {
    ExampleApplication.Browser browser = sApplication.newBrowser();
    // Window W is fixed by its id; without the no-redirect flag the first request of a new window
    // is sent to the application's start.
    browser.get("/faces/savepoints?_afrWindowId=W&_adf.no-new-window-redirect=true");
    browser.click("trip");
    browser.click("rome");
    assertTitle("Review", browser.click("review"));
    // the window unloads its page while the critical task flow runs
    browser.get("/faces/savepoints?_afrWindowId=W&_afrWindowUnloaded=http://example.org/");

    // listed with no description
    HttpResponse<String> listing = browser.get("/faces/savepoints");
    // The dot right after the id matches only an entry with no description; one listed as "Save
    // point <id>: ..." does not match.
    Matcher implicit = Pattern.compile("Save point ([0-9a-f-]{36})\\.").matcher(listing.body());
    assertTrue(implicit.find() && listing.body().contains("id=\"trip\""), listing.body());

    // another browser restores it in its own window and finishes the trip
    ExampleApplication.Browser other = sApplication.newBrowser();
    HttpResponse<String> restored = other.get("/faces/adf.save-point-restore?adf.savePointId=" + implicit.group(1));
    assertTitle("Review", restored);
    assertTrue(restored.body().contains("Destination: Rome"), restored.body());
    assertTitle("Save points", other.click("finish"));
  }

  @Test
  public void restoreWithoutIdFails() throws Exception
  {
    HttpResponse<String> response = sApplication.newBrowser().get("/faces/adf.save-point-restore");
    assertEquals(500, response.statusCode());
    assertTrue(response.body().contains("No save point id was given."), response.body());
  }

  @Test
  public void failedRestoreInATaskFlowShowsItsExceptionHandler() throws Exception
  {
    ExampleApplication.Browser browser = sApplication.newBrowser();
    browser.get("/faces/home?_afrWindowId=W&_adf.no-new-window-redirect=true");
    browser.click("orders");
    // "missing" names no save point; inside the orders task flow of window W the failure goes to
    // that flow's exception handler page instead of a 500.
    assertTitle("Failed", browser.get("/faces/adf.save-point-restore?adf.savePointId=missing&_afrWindowId=W"));
  }

  /**
   * A static field lets JUnit apply the extension to the class as a whole; every test uses this
   * one application and keeps apart only through new browsers.
   */
  @RegisterExtension
  static ExampleApplication sApplication = new ExampleApplication();
}
