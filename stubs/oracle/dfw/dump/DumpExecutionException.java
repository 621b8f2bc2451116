// Stand-in for Oracle Diagnostics Framework's DumpExecutionException: a dump could not be run.
package oracle.dfw.dump;

/**
 * Thrown by a dump that cannot be run.
 */
public class DumpExecutionException
  extends Exception
{
  private static final long serialVersionUID = 1L;
}
