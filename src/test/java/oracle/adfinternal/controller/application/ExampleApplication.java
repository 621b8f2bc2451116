package oracle.adfinternal.controller.application;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The example web application (src/main/webapp) in an embedded Jetty on a
 * loopback port, and a browser-like client for it: one session, no redirects
 * followed, Trinidad form posts.
 */
public class ExampleApplication
  implements BeforeAllCallback, AfterAllCallback
{
  /**
   * Starts the application.
   */
  public ExampleApplication start() throws Exception
  {
    mServer = new Server();
    ServerConnector connector = new ServerConnector(mServer);
    // Loopback only: the server is not reachable from other hosts.
    connector.setHost("127.0.0.1");
    // No port is set, so the connector binds a free one, read back after start.
    mServer.addConnector(connector);
    WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
    // Classes on the test class path win over the web application's own, so the code under test is
    // the one that runs.
    webApp.setParentLoaderPriority(true);
    mServer.setHandler(webApp);
    mServer.start();
    // getLocalPort is known only after the server has started.
    mBase = "http://127.0.0.1:" + connector.getLocalPort();
    return this;
  }

  /**
   * Runs the application for the tests of a class that registers it as an
   * extension.
   */
  public void beforeAll(ExtensionContext context) throws Exception
  {
    start();
  }

  public void afterAll(ExtensionContext context) throws Exception
  {
    stop();
  }

  /**
   * Asserts that a page was answered and has a title.
   */
  public static void assertTitle(String title, HttpResponse<String> page)
  {
    // The body is the failure message, so a failed test shows the page it got.
    assertEquals(200, page.statusCode(), page.body());
    assertTrue(page.body().contains("<title>" + title + "</title>"), page.body());
  }

  /**
   * Stops the application.
   */
  public void stop() throws Exception
  {
    mServer.stop();
  }

  /**
   * @return a new client, with a session of its own
   */
  public Browser newBrowser()
  {
    return new Browser();
  }

  /**
   * A client with its own cookies; it remembers the last page it got.
   */
  public class Browser
  {
    /**
     * GETs a path of the application.
     */
    public HttpResponse<String> get(String path) throws Exception
    {
      return send(HttpRequest.newBuilder(URI.create(mBase + path)).GET().build());
    }

    /**
     * Submits the form of the last page with one of its buttons, as
     * Trinidad's script does: every hidden field and <code>source</code>.
     */
    public HttpResponse<String> click(String buttonId) throws Exception
    {
      return submit("source=" + buttonId);
    }

    /**
     * Submits the form of the last page with every hidden field and the
     * given parameters (<code>name=value&amp;...</code>), as a script does.
     */
    public HttpResponse<String> submit(String params) throws Exception
    {
      // Only the first form's action counts, and only when the action attribute is inside its
      // opening tag.
      Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(mPage);
      if (!action.find())
        throw new IllegalStateException("No form on the page");
      StringBuilder form = new StringBuilder(params);
      // Matches hidden inputs written as type, then name, then value; others are not sent.
      Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"").matcher(mPage);
      while (hidden.find())
        form.append('&').append(encode(hidden.group(1))).append('=').append(encode(hidden.group(2)));
      // The action is an HTML attribute, so &amp; in it must be undone before it is used as a URL.
      return send(HttpRequest.newBuilder(URI.create(mBase + unescape(action.group(1))))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build());
    }

    /**
     * GETs the location a redirect answer names.
     */
    public HttpResponse<String> follow(HttpResponse<String> redirect) throws Exception
    {
      // Throws NoSuchElementException when the answer has no Location header.
      String location = redirect.headers().firstValue("Location").orElseThrow();
      // A relative Location is resolved against the base; an absolute one is used as it is.
      return send(HttpRequest.newBuilder(URI.create(mBase).resolve(location)).GET().build());
    }

    /**
     * @return another window of this browser: the same cookies, its own last page
     */
    public Browser newWindow()
    {
      Browser window = new Browser();
      // Sharing the client shares its CookieManager, hence the session; mPage stays separate per
      // window.
      window.mClient = mClient;
      return window;
    }

    private HttpResponse<String> send(HttpRequest request) throws Exception
    {
      // a desktop browser's agent, which Trinidad lets open dialogs
      request = HttpRequest.newBuilder(request, (name, value) -> true).header("User-Agent", USER_AGENT).build();
      HttpResponse<String> response = mClient.send(request, HttpResponse.BodyHandlers.ofString());
      // Every answer, redirects and errors included, becomes the page the next submit reads its
      // form from.
      mPage = response.body();
      return response;
    }

    private HttpClient mClient =
      HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
    private String mPage = "";
  }

  private static String encode(String value)
  {
    // Unescapes, then form-encodes, e.g. "a&amp;b" becomes "a%26b".
    return URLEncoder.encode(unescape(value), StandardCharsets.UTF_8);
  }

  private static String unescape(String html)
  {
    // Only these four named entities are undone; numeric references stay as they are.
    return html.replace("&amp;", "&").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
  }

  private static final String USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0";

  private Server mServer;
  private String mBase;
}
