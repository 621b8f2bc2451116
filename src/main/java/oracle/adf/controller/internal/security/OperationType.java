package oracle.adf.controller.internal.security;

/**
 * The operations a permission check is made for.
 */
public enum OperationType
{
  /** Displaying a view. */
  VIEW
}
