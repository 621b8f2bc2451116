// Stand-in for Oracle Diagnostics Framework's DumpWriter: collects the text of a diagnostic dump in memory and
// appends it to the dump file of its DumpContext (UTF-8) when getDumpResult() is called.
package oracle.dfw.dump;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Receives the text of a diagnostic dump.
 */
public class DumpWriter
{
  /**
   * @param dumpContext the context of the running dump, which names the dump file
   */
  public DumpWriter(DumpContext dumpContext)
  {
    mDumpContext = dumpContext;
  }

  /**
   * Writes text without ending the line.
   * @param text the text
   */
  public void dump(String text)
  {
    mText.append(text);
  }

  /**
   * Writes text and ends the line.
   * @param text the text
   */
  public void dumpln(String text)
  {
    mText.append(text).append(LINE_SEPARATOR);
  }

  /**
   * Ends the line.
   */
  public void dumpln()
  {
    mText.append(LINE_SEPARATOR);
  }

  /**
   * Appends everything written since the last call to the dump file.
   * @return the result naming the dump file
   * @throws DumpWriterException if the dump file cannot be written
   */
  public DumpResult getDumpResult()
    throws DumpWriterException
  {
    try (Writer out = Files.newBufferedWriter(mDumpContext.getDumpFile().toPath(), StandardCharsets.UTF_8,
                                              StandardOpenOption.CREATE, StandardOpenOption.APPEND))
    {
      out.write(mText.toString());
    }
    catch (IOException e)
    {
      throw new DumpWriterException("Cannot write dump file " + mDumpContext.getDumpFile(), e);
    }
    mText.setLength(0);
    return new DumpResult(mDumpContext.getDumpFile());
  }

  private final DumpContext mDumpContext;
  private final StringBuilder mText = new StringBuilder();

  private static final String LINE_SEPARATOR = System.lineSeparator();
}
