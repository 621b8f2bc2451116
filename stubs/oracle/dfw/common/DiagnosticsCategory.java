// Stand-in for Oracle Diagnostics Framework's DiagnosticsCategory: the kinds of data a diagnostic dump collects.
package oracle.dfw.common;

/**
 * Categorizes the data a diagnostic dump collects.
 */
public enum DiagnosticsCategory
{
  /** State of the running process (application, request and session state). */
  PROCESS
}
