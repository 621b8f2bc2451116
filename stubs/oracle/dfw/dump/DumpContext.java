// Stand-in for Oracle Diagnostics Framework's DumpContext: what a running dump gets from the framework.
package oracle.dfw.dump;

import java.io.File;

import oracle.dfw.incident.IncidentFacts;

/**
 * The context of one run of a dump: the incident it runs for and the file it is written to.
 */
public class DumpContext
{
  /**
   * @param incidentFacts the incident the dump runs for
   * @param dumpFile the file the dump is written to
   */
  public DumpContext(IncidentFacts incidentFacts, File dumpFile)
  {
    mIncidentFacts = incidentFacts;
    mDumpFile = dumpFile;
  }

  /**
   * @return the incident the dump runs for
   */
  public IncidentFacts getIncidentFacts()
  {
    return mIncidentFacts;
  }

  /**
   * @return the file the dump is written to
   */
  public File getDumpFile()
  {
    return mDumpFile;
  }

  private final IncidentFacts mIncidentFacts;
  private final File mDumpFile;
}
