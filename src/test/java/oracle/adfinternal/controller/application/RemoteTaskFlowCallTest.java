package oracle.adfinternal.controller.application;

import static oracle.adfinternal.controller.application.ExampleApplication.assertTitle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Calls a task flow by URL (/adf.task-flow) and returns from it
 * (/adf.task-flow-return) in the example application, which is both the
 * caller (WEB-INF/remote-caller-flow.xml) and the called application
 * (WEB-INF/remote-flow.xml).
 */
public class RemoteTaskFlowCallTest
{
  @Test
  public void callsTaskFlowByUrlAndReturns() throws Exception
  {
    ExampleApplication.Browser browser = sApplication.newBrowser();
    // The caller task flow is started by URL, named by adf.tfId and adf.tfDoc.
    assertTitle("Ask", browser.get("/faces/adf.task-flow?adf.tfId=caller&adf.tfDoc=/WEB-INF/remote-caller-flow.xml"));

    // the remote call: a GET of /adf.task-flow with the input parameter and the return URL
    HttpResponse<String> call = browser.click("call");
    assertEquals(302, call.statusCode());
    String callUrl = location(call);
    assertTrue(callUrl.contains("/faces/adf.task-flow?adf.tfId=remote&") && callUrl.contains("greeting=hello"), callUrl);
    // The return URL is kept still encoded; it is decoded below for the prefix check.
    Matcher returnUrl = Pattern.compile("_return-url=([^&]*)").matcher(callUrl);
    assertTrue(returnUrl.find(), callUrl);
    HttpResponse<String> greet = browser.follow(call);
    assertTitle("Greet", greet);
    assertTrue(greet.body().contains("Greeting: hello"), greet.body());

    // finishing redirects to the return URL with the outcome and the return value
    HttpResponse<String> back = browser.click("finish");
    assertEquals(302, back.statusCode());
    String backUrl = location(back);
    // The back redirect starts with the return URL given in the call, and the outcome and value
    // are added to it.
    assertTrue(backUrl.startsWith(URLDecoder.decode(returnUrl.group(1), StandardCharsets.UTF_8)), backUrl);
    // "hello+back" is the form encoding of "hello back".
    assertTrue(backUrl.contains("_task-flow-outcome=answered") && backUrl.contains("reply=hello+back"), backUrl);

    // the caller resumes on the outcome, with the return value
    HttpResponse<String> answer = browser.follow(back);
    assertTitle("Answer", answer);
    assertTrue(answer.body().contains("Reply: hello back"), answer.body());
  }

  @Test
  public void urlInvokeDisallowedAnswers403() throws Exception
  {
    HttpResponse<String> page =
      sApplication.newBrowser().get("/faces/adf.task-flow?adf.tfId=private&adf.tfDoc=/WEB-INF/private-flow.xml");
    // A task flow that does not allow URL invoke is answered with 403 and no page.
    assertEquals(403, page.statusCode());
  }

  private static String location(HttpResponse<String> redirect)
  {
    // Throws NoSuchElementException when there is no Location header.
    return redirect.headers().firstValue("Location").orElseThrow();
  }

  /**
   * This class runs its own server, separate from other test classes.
   */
  @RegisterExtension
  static ExampleApplication sApplication = new ExampleApplication();
}
