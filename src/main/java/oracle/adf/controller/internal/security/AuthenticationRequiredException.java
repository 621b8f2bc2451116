package oracle.adf.controller.internal.security;

/**
 * Raised when an activity can only run for an authenticated user and the
 * current user is not authenticated. The control flow engine catches it,
 * suspends the navigation and starts the authentication.
 */
public class AuthenticationRequiredException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
}
