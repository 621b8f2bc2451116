// Stand-in for Oracle Diagnostics Framework's DumpWriter: collects the text of a diagnostic dump. The real class
// writes into the dump file of a DumpContext; this one keeps the text in memory and returns it from toString().
package oracle.dfw.dump;

/**
 * Receives the text of a diagnostic dump.
 */
public class DumpWriter
{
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
   * @return everything written so far
   */
  @Override
  public String toString()
  {
    return mText.toString();
  }

  private final StringBuilder mText = new StringBuilder();

  private static final String LINE_SEPARATOR = System.lineSeparator();
}
