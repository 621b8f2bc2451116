// Stand-in for Oracle Diagnostics Framework's DumpResult: describes the output of a finished dump.
package oracle.dfw.dump;

import java.io.File;

/**
 * The output of a dump.
 */
public class DumpResult
{
  DumpResult(File dumpFile)
  {
    mDumpFile = dumpFile;
  }

  /**
   * @return the file the dump was written to
   */
  public File getDumpFile()
  {
    return mDumpFile;
  }

  private final File mDumpFile;
}
