package oracle.adf.controller.security;

/**
 * Raised when the current user lacks a permission on a task flow or a view.
 * The control flow engine answers it with HTTP status 401, and a view port
 * may handle it in its <code>handleAuthorizationFailure</code>.
 */
public class AuthorizationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
}
