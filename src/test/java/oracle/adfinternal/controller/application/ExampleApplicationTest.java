/*
 * Tests the example application end to end over HTTP. The class shares one embedded server,
 * started once through the registered extension. Each test opens a fresh browser, and so a fresh
 * session. Tests load a page, click buttons by id, and check titles, redirects and text the pages
 * print, such as counts, totals and bean stamp numbers.
 */
package oracle.adfinternal.controller.application;

import static oracle.adfinternal.controller.application.ExampleApplication.assertTitle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Drives the example application through the host: navigation, task flows,
 * scopes and managed beans, page parameters and bookmarks.
 */
public class ExampleApplicationTest
{
  @Test
  public void navigatesByOutcome() throws Exception
  {
    ExampleApplication.Browser browser = sApplication.newBrowser();
    assertTitle("Home", browser.get("/faces/home"));

    // exact rule to a <redirect/> view, then a wildcard rule back
    HttpResponse<String> redirect = browser.click("go");
    assertEquals(302, redirect.statusCode());
    assertTrue(redirect.headers().firstValue("Location").get().contains("/faces/other?_adf.ctrl-state="));
    assertTitle("Other", browser.follow(redirect));
    assertTitle("Home", browser.click("home"));

    // the guarded case and the router need a count of 2, which the method call makes
    assertTitle("Home", browser.click("check"));
    // With no count click yet the count is 0, so both check and decide leave the browser on Home.
    assertTitle("Home", browser.click("decide"));
    assertTrue(browser.click("count").body().contains("Count: 1"));
    assertTrue(browser.click("count").body().contains("Count: 2"));
    // After the two count clicks the count is 2, so check and then decide each reach Big.
    assertTitle("Big", browser.click("check"));
    assertTitle("Home", browser.click("home"));
    assertTitle("Big", browser.click("decide"));
    assertTitle("Home", browser.click("home"));

    // URL view
    HttpResponse<String> away = browser.click("away");
    assertEquals(302, away.statusCode());
    assertEquals("/faces/other", away.headers().firstValue("Location").get().replaceFirst("^http://[^/]*", ""));
  }

  @Test
  public void outcomeWithoutCaseStaysOnTheView() throws Exception
  {
    ExampleApplication.Browser browser = sApplication.newBrowser();
    browser.get("/faces/home");
    assertTitle("Home", browser.click("nowhere"));
  }

  @Test
  public void callsAndReturnsFromTaskFlow() throws Exception
  {
    ExampleApplication.Browser browser = sApplication.newBrowser();
    browser.get("/faces/home");
    browser.click("count");
    HttpResponse<String> list = browser.click("orders");
    assertTitle("Orders", list);
    // The single count click before the call makes the count 1, and the called flow's page shows
    // that 1.
    assertTrue(list.body().contains("Orders from 1"), list.body());
    HttpResponse<String> home = browser.click("finish");
    assertTitle("Home", home);
    assertTrue(home.body().contains("Orders total: 11"), home.body());
  }

  @Test
  public void exceptionInMethodCallRoutesToExceptionHandler() throws Exception
  {
    ExampleApplication.Browser browser = sApplication.newBrowser();
    browser.get("/faces/home");
    browser.click("orders");
    // The exception thrown by the flow's method call ends on the Failed page, and its status is
    // checked as 200 by assertTitle.
    assertTitle("Failed", browser.click("fail"));
  }

  @Test
  public void keepsBeansInTheirScopes() throws Exception
  {
    ExampleApplication.Browser browser = sApplication.newBrowser();
    HttpResponse<String> first = browser.get("/faces/home");
    HttpResponse<String> second = browser.click("nowhere");
    // Each request makes a new request-scoped Stamp, so the two numbers differ. The session and
    // view beans survive the postback to the same view, so their numbers match.
    assertNotEquals(stamp("request", first), stamp("request", second));
    assertEquals(stamp("session", first), stamp("session", second));
    assertEquals(stamp("view", first), stamp("view", second));
    // #{viewScope} is the view scope that holds the view-scoped bean
    assertTrue(second.body().contains("view " + stamp("view", second) + "/" + stamp("view", second)), second.body());

    // a pageFlow bean lives as long as its task flow instance
    HttpResponse<String> flow = browser.click("orders");
    // Clicking orders again while the flow runs keeps the flow's bean. After finish, a new call
    // creates a new bean with a new number.
    assertEquals(stamp("Flow", flow), stamp("Flow", browser.click("orders")));
    browser.click("finish");
    assertNotEquals(stamp("Flow", flow), stamp("Flow", browser.click("orders")));
  }

  @Test
  public void setsPageParametersAndBookmarkParameters() throws Exception
  {
    ExampleApplication.Browser browser = sApplication.newBrowser();
    assertTrue(browser.get("/faces/search?q=shoes").body().contains("Search for shoes"));
    assertTrue(browser.get("/faces/item?id=42").body().contains("Item 42"));
  }

  private static String stamp(String scope, HttpResponse<String> page)
  {
    // Finds text such as "session stamp 7" or "view 7" and returns the digits. The scope word must
    // come right before them, and the first match on the page wins.
    Matcher m = Pattern.compile(scope + " (?:stamp )?(\\d+)").matcher(page.body());
    assertTrue(m.find(), page.body());
    return m.group(1);
  }

  /**
   * Static, so JUnit starts the server once before all of the class's tests and stops it after the
   * last.
   */
  @RegisterExtension
  static ExampleApplication sApplication = new ExampleApplication();
}
