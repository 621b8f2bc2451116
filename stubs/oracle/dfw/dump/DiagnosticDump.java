// Stand-in for Oracle Diagnostics Framework's DiagnosticDump: a named dump the framework runs on an incident.
package oracle.dfw.dump;

import java.util.EnumSet;

import oracle.dfw.common.DiagnosticsCategory;

/**
 * A diagnostic dump: writes diagnostic data when the framework runs it. A dump is known to the framework by its
 * full name, {@code getOwner() + "." + getName()}, which is also the name the rules use.
 */
public interface DiagnosticDump
{
  /**
   * How a dump is run.
   */
  public enum DumpRunMode
  {
    /** Run in the thread that reports the incident, while its state is still there. */
    SYNCHRONOUS
  }

  /**
   * @return the name of the dump's owner (the product or component)
   */
  public String getOwner();

  /**
   * @return the name of the dump, unique for its owner
   */
  public String getName();

  /**
   * @return how the dump is run
   */
  public DumpRunMode getRunMode();

  /**
   * @return the categories of the data the dump collects
   */
  public EnumSet<DiagnosticsCategory> getDumpCategories();

  /**
   * @return what the dump does
   */
  public String getDumpDescription();

  /**
   * Writes the dump.
   * @param dumpContext the incident and the place the dump is written to
   * @return the result of the dump
   * @throws DumpExecutionException if the dump cannot be run
   * @throws DumpWriterException if the dump cannot be written
   */
  public DumpResult executeDump(DumpContext dumpContext)
    throws DumpExecutionException, DumpWriterException;
}
