// Stand-in for Oracle Diagnostics Framework's DiagnosticsFramework: the entry to the dumps and rules registered in
// this JVM, and the place an incident is reported. An incident runs, in the reporting thread, each registered
// dump that a registered rule names for the incident's problem key, and writes each dump to its own UTF-8 file
// "<owner>.<name>-<unique>.txt" in the incident directory: the system property oracle.dfw.incidentDir, by default
// <java.io.tmpdir>/adfc-incidents. Each file starts with the incident's problem key, time and stack trace.
package oracle.dfw.framework;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.dfw.dump.DiagnosticDump;
import oracle.dfw.dump.DumpContext;
import oracle.dfw.dump.DumpManager;
import oracle.dfw.dump.DumpResult;
import oracle.dfw.incident.DiagnosticsDataExtractor;
import oracle.dfw.incident.IncidentFacts;

/**
 * Gives access to the diagnostics framework of this JVM; all instances share the same dumps and rules.
 */
public class DiagnosticsFramework
{
  /**
   * System property naming the directory incidents are written to.
   */
  public static final String INCIDENT_DIR_PROPERTY = "oracle.dfw.incidentDir";

  /**
   * @return the manager of the registered dumps
   */
  public DumpManager getDumpManager()
  {
    return sDumpManager;
  }

  /**
   * @return the extractor holding the registered incident rules
   */
  public DiagnosticsDataExtractor getDDE()
  {
    return sDDE;
  }

  /**
   * Reports an incident: runs every registered dump the rules name for the problem key, in this thread, and writes
   * each to a file of its own in the incident directory.
   * @param problemKey the problem key the rules are matched against (for example a message id)
   * @param cause the failure behind the incident, or null
   * @return the dump files written, empty if no rule names a registered dump
   * @throws IOException if the incident directory or a dump file cannot be written
   */
  public List<File> createIncident(String problemKey, Throwable cause)
    throws IOException
  {
    List<File> dumpFiles = new ArrayList<File>();
    for (String dumpName : sDDE.getDumpNames(problemKey))
    {
      DiagnosticDump dump = sDumpManager.getDump(dumpName);
      if (dump == null)
        continue;

      File dir = new File(System.getProperty(INCIDENT_DIR_PROPERTY,
                                             new File(System.getProperty("java.io.tmpdir"), "adfc-incidents").getPath()));
      Files.createDirectories(dir.toPath());
      File dumpFile = File.createTempFile(dumpName + "-", ".txt", dir);
      try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(dumpFile.toPath(), StandardCharsets.UTF_8)))
      {
        out.println("Incident: " + problemKey);
        out.println("Time: " + new Date());
        out.println("Dump: " + dumpName + " (" + dump.getDumpDescription() + ")");
        if (cause != null)
          cause.printStackTrace(out);
        out.println();
      }

      try
      {
        DumpResult result = dump.executeDump(new DumpContext(new IncidentFacts(true), dumpFile));
        dumpFiles.add((result == null)? dumpFile: result.getDumpFile());
      }
      catch (Exception e)
      {
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(dumpFile.toPath(), StandardCharsets.UTF_8,
                                                                       StandardOpenOption.APPEND)))
        {
          out.println("Dump failed:");
          e.printStackTrace(out);
        }
        dumpFiles.add(dumpFile);
      }
    }
    return dumpFiles;
  }

  private static final DumpManager sDumpManager = new DumpManager();
  private static final DiagnosticsDataExtractor sDDE = new DiagnosticsDataExtractor();
}
