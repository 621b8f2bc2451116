// Stand-in for Oracle Diagnostics Framework's ComponentDiagnosticDump: base class of the dumps a component supplies.
package oracle.dfw.dump;

/**
 * Base class of a diagnostic dump supplied by a product component; the subclass implements the
 * {@link DiagnosticDump} methods and is registered with {@link DumpManager#registerDump}.
 */
public abstract class ComponentDiagnosticDump
  implements DiagnosticDump
{
  /**
   * Creates the dump.
   */
  protected ComponentDiagnosticDump()
  {
  }
}
