package oracle.adfinternal.controller.application;

import static oracle.adfinternal.controller.application.ExampleApplication.assertTitle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Drives the example application's browser windows, the uncommitted-data
 * warning and dialogs, with the request parameters the view layer's script
 * would send (see AdfFacesContext).
 */
public class WindowsAndDialogsTest
{
  @Test
  public void eachWindowHasItsOwnViewPort() throws Exception
  {
    ExampleApplication.Browser a = sApplication.newBrowser();
    ExampleApplication.Browser b = a.newWindow();

    // a new window is sent to the application's start unless it asks not to be
    HttpResponse<String> redirect = b.get("/faces/windows?_afrWindowId=C");
    assertEquals(302, redirect.statusCode());
    assertEquals("/", redirect.headers().firstValue("Location").get().replaceFirst("^http://[^/]*", ""));

    String stampA = stamp(a.get("/faces/windows?_afrWindowId=A&" + NO_REDIRECT), "A");
    String stampB = stamp(b.get("/faces/windows?_afrWindowId=B&" + NO_REDIRECT), "B");
    // Different stamps show that the two windows got different root view ports.
    assertNotEquals(stampA, stampB);
    // each window comes back to its own root view port, by its id or by its form
    assertEquals(stampA, stamp(a.get("/faces/windows?_afrWindowId=A"), "A"));
    assertEquals(stampB, stamp(b.click("stay"), "B"));
    assertEquals(stampA, stamp(a.click("stay"), "A"));

    // a GET of a page of the unbounded task flow leaves the task flow the window is in
    assertTitle("Edit", a.click("edit"));
    assertTrue(a.click("change").body().contains("Changes: 1"));
    assertEquals(stampA, stamp(a.get("/faces/windows?_afrWindowId=A"), "A"));
    assertTrue(a.click("edit").body().contains("Changes: 0"), "a new edit task flow");
  }

  @Test
  public void closingAWindowReleasesItsViewPort() throws Exception
  {
    ExampleApplication.Browser a = sApplication.newBrowser();
    ExampleApplication.Browser b = a.newWindow();
    a.get("/faces/windows?_afrWindowId=A&" + NO_REDIRECT);
    String stampB = stamp(b.get("/faces/windows?_afrWindowId=B&" + NO_REDIRECT), "B");

    // _afrWindowClosed reports that window B has closed; the request itself still answers 200.
    assertEquals(200, b.get("/faces/windows?_afrWindowId=B&_afrWindowClosed=true").statusCode());
    assertTrue(a.click("stay").body().contains("Closed windows: [B]"), "the close listener was told");
    // a window named B again gets a new root view port
    assertNotEquals(stampB, stamp(b.get("/faces/windows?_afrWindowId=B&" + NO_REDIRECT), "B"));
  }

  @Test
  public void leavingUncommittedDataAsksForConfirmation() throws Exception
  {
    ExampleApplication.Browser browser = sApplication.newBrowser();
    browser.get("/faces/windows");
    assertTitle("Edit", browser.click("edit"));
    assertTitle("Edit", browser.click("change"));

    // the navigation waits for the user's answer; canceled, the page stays
    String token = confirmationToken(browser.click("leave"));
    // The token goes back as read from the confirm script, URL-encoded by confirmationToken.
    HttpResponse<String> canceled = browser.submit("_afrNavigationCanceled=" + token);
    assertTitle("Edit", canceled);
    // After a cancel the page carries no confirm script, so the user is not asked again.
    assertFalse(canceled.body().contains("confirm("), canceled.body());

    // confirmed, the navigation goes on
    token = confirmationToken(browser.click("leave"));
    HttpResponse<String> left = browser.submit("_afrNavigationConfirmed=" + token);
    // A confirmed navigation answers with a redirect rather than with the next page.
    assertEquals(302, left.statusCode(), left.body());
    assertEquals("/faces/home", left.headers().firstValue("Location").get().replaceFirst("^http://[^/]*", ""));
  }

  @Test
  public void taskFlowRunsAsDialogAndReturnsItsValue() throws Exception
  {
    HttpResponse<String> back = openDialogAndReturn("pick", "Pick", "red");
    assertTrue(back.body().contains("Picked: red, dialog returned: red"), back.body());
  }

  @Test
  public void dialogOutcomeOpensAViewAsDialogThatReturnsItsValue() throws Exception
  {
    HttpResponse<String> back = openDialogAndReturn("note", "Note", "ok");
    assertTrue(back.body().contains("dialog returned: noted"), back.body());
  }

  // Launches a dialog from the windows page, answers it with a button of the
  // dialog page and gives back the launching page as the return submits it.
  private static HttpResponse<String> openDialogAndReturn(String launchButton, String dialogTitle,
                                                          String dialogButton) throws Exception
  {
    ExampleApplication.Browser page = sApplication.newBrowser();
    page.get("/faces/windows?_afrWindowId=P&" + NO_REDIRECT);
    HttpResponse<String> launched = page.click(launchButton);
    assertEquals(200, launched.statusCode(), launched.body());
    // The dialog's URL is read from the launch script, where it stands HTML-escaped.
    Matcher url = Pattern.compile("TrPopupDialog._launchDialog\\(\"([^\"]*)\"").matcher(launched.body());
    assertTrue(url.find(), launched.body());

    // the dialog opens in a window of its own
    ExampleApplication.Browser dialog = page.newWindow();
    // "&amp;" is turned back into "&" before the window id D and the dialog window mode are added.
    assertTitle(dialogTitle, dialog.get(url.group(1).replace("&amp;", "&") + "&_afrWindowId=D&_afrWindowMode=dialog"));
    HttpResponse<String> closed = dialog.click(dialogButton);
    // The dialog's answer is not a new page but the script that closes it and returns to the
    // launcher.
    assertTrue(closed.body().contains("TrPopupDialog._returnFromDialog()"), closed.body());

    // the closing dialog's script submits the launching page with the launching component
    return page.submit("rtrn=" + launchButton);
  }

  private static String confirmationToken(HttpResponse<String> page)
  {
    assertTitle("Edit", page);
    Matcher m = Pattern.compile("confirm\\(.*'_afrNavigationConfirmed':'([^']*)'").matcher(page.body());
    assertTrue(m.find(), page.body());
    // The token is URL-encoded because submit takes a form body; a raw "+" or "=" in it would be
    // read as a space or a separator.
    return URLEncoder.encode(m.group(1), StandardCharsets.UTF_8);
  }

  private static String stamp(HttpResponse<String> page, String windowId)
  {
    assertEquals(200, page.statusCode(), page.body());
    // The "<" right after the id keeps "Window A" from also matching a page for "Window AB".
    assertTrue(page.body().contains("Window " + windowId + "<"), page.body());
    Matcher m = Pattern.compile("Window stamp (\\d+)").matcher(page.body());
    assertTrue(m.find(), page.body());
    // Only the first run of digits after "Window stamp" is returned; callers compare stamps as
    // strings.
    return m.group(1);
  }

  /**
   * Without this flag the first GET of a new window is redirected to "/", as the first assertions
   * of eachWindowHasItsOwnViewPort show.
   */
  private static final String NO_REDIRECT = "_adf.no-new-window-redirect=true";

  @RegisterExtension
  static ExampleApplication sApplication = new ExampleApplication();
}
