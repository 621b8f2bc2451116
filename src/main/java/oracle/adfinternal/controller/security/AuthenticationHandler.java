package oracle.adfinternal.controller.security;

import javax.servlet.http.HttpServletResponse;

import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.SuspendedState;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * Handles a navigation that needs an authenticated user. The controller
 * would suspend the navigation, send the user to log in and resume the
 * navigation afterwards; this host has no login service the controller can
 * send the user to, so nothing is suspended: the request is answered with
 * HTTP 401 (Unauthorized), as the web container's own authentication
 * answers a request that needs a login.
 */
public final class AuthenticationHandler
{
  /**
   * Only static members: no instances.
   */
  private AuthenticationHandler()
  {
  }

  /**
   * Asks for authentication before a suspended navigation can go on.
   * @param suspendedState the navigation waiting for authentication
   * @return whether the navigation was suspended for a login: false, the
   *         request was answered with HTTP 401 and its response is complete
   */
  public static boolean authenticate(SuspendedState suspendedState)
  {
    if (LOG.isFine())
      LOG.fine("ADFc: authentication required, no login service: answering with HTTP 401");
    // The response is answered here, so later phases must not write a page.
    JsfInterface.getInstance().sendResponseError(HttpServletResponse.SC_UNAUTHORIZED);
    // Always false, because nothing is suspended and there is no login to resume after.
    return false;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(AuthenticationHandler.class);
}
