// Stand-in for the Oracle database's SQL dialect: turns Oracle SQL into the SQL of H2 in Oracle mode by general rules.
package oracle.jdbc.driver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One Oracle SQL statement as H2 (in Oracle mode) runs it. The rules, applied outside quoted literals and
 * identifiers: an anonymous PL/SQL block of one statement (<code>BEGIN stmt; END;</code>) becomes the statement;
 * a trailing <code>RETURNING column INTO :n</code> is taken off and kept, for the caller to hand out the column's
 * LOB locator as OUT bind n; <code>STORAGE (...)</code> and <code>LOB (...) STORE AS (...)</code> clauses are
 * dropped; <code>empty_blob()</code> becomes an empty binary literal; <code>SYSDATE + x / 86400</code> (x seconds)
 * becomes <code>DATEADD(SECOND, x, SYSDATE)</code>, since H2 divides integers without a fraction; and the bind
 * markers <code>:n</code> become <code>?</code>, each bind number mapped to the positions where it is used.
 */
public final class OracleSql
{
  /**
   * Translates a statement.
   * @param sql the Oracle SQL
   */
  public OracleSql(String sql)
  {
    // quoted literals and identifiers are set aside, so no rule looks into them
    List<String> quoted = new ArrayList<String>();
    Matcher q = QUOTED.matcher(sql);
    StringBuffer masked = new StringBuffer();
    while (q.find())
    {
      q.appendReplacement(masked, Matcher.quoteReplacement(MASK + quoted.size() + MASK));
      quoted.add(q.group());
    }
    q.appendTail(masked);
    String s = masked.toString();

    Matcher block = PLSQL_BLOCK.matcher(s);
    if (block.matches())
      s = block.group(1);

    Matcher returning = RETURNING.matcher(s);
    if (returning.find())
    {
      mReturningColumn = returning.group(1).toUpperCase();
      mReturningBind = Integer.parseInt(returning.group(2));
      s = s.substring(0, returning.start());
      Matcher insert = INSERT_TABLE.matcher(s);
      if (insert.find())
        mTable = identifier(unmask(insert.group(1), quoted));
    }

    s = LOB_STORAGE.matcher(s).replaceAll("");
    s = STORAGE.matcher(s).replaceAll("");
    s = EMPTY_BLOB.matcher(s).replaceAll("X''");

    Matcher seconds = SECONDS.matcher(s);
    StringBuffer dated = new StringBuffer();
    while (seconds.find())
    {
      String amount = ("-".equals(seconds.group(2)) ? "-" : "") + seconds.group(3);
      seconds.appendReplacement(dated, Matcher.quoteReplacement(
        "DATEADD(SECOND, " + amount + ", " + seconds.group(1) + ")"));
    }
    seconds.appendTail(dated);

    Matcher bind = BIND.matcher(dated.toString());
    StringBuffer bound = new StringBuffer();
    while (bind.find())
    {
      mBinds.add(Integer.valueOf(bind.group(1)));
      bind.appendReplacement(bound, "?");
    }
    bind.appendTail(bound);
    mSql = unmask(bound.toString(), quoted);
  }

  /**
   * @return the statement in H2's SQL
   */
  public String getSql()
  {
    return mSql;
  }

  /**
   * @param bind the number of an Oracle bind (<code>:n</code>), or the index of a <code>?</code> marker
   * @return the 1-based positions of the bind among the <code>?</code> markers of {@link #getSql()}
   */
  public List<Integer> getPositions(int bind)
  {
    List<Integer> positions = new ArrayList<Integer>();
    if (mBinds.isEmpty())
    {
      positions.add(Integer.valueOf(bind));
      return positions;
    }
    for (int i = 0; i < mBinds.size(); i++)
    {
      if (mBinds.get(i).intValue() == bind)
        positions.add(Integer.valueOf(i + 1));
    }
    return positions;
  }

  /**
   * @return the OUT bind that takes the LOB locator of the RETURNING clause, or 0 if there is none
   */
  public int getReturningBind()
  {
    return mReturningBind;
  }

  /**
   * @return the column of the RETURNING clause (upper case), or null
   */
  public String getReturningColumn()
  {
    return mReturningColumn;
  }

  /**
   * @return the table an INSERT with a RETURNING clause inserts into, as the database names it, or null
   */
  public String getTable()
  {
    return mTable;
  }

  private static String unmask(String s, List<String> quoted)
  {
    Matcher m = MASKED.matcher(s);
    StringBuffer sb = new StringBuffer();
    while (m.find())
      m.appendReplacement(sb, Matcher.quoteReplacement(quoted.get(Integer.parseInt(m.group(1)))));
    m.appendTail(sb);
    return sb.toString();
  }

  // a quoted identifier keeps its case; an unquoted one is upper case
  private static String identifier(String name)
  {
    return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
  }

  private final String mSql;
  private final List<Integer> mBinds = new ArrayList<Integer>();
  private int mReturningBind;
  private String mReturningColumn;
  private String mTable;

  private static final String MASK = "\u0001";
  private static final Pattern QUOTED = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"");
  private static final Pattern MASKED = Pattern.compile(MASK + "(\\d+)" + MASK);
  private static final Pattern PLSQL_BLOCK =
    Pattern.compile("\\s*BEGIN\\s+([^;]*?)\\s*;\\s*END\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern RETURNING =
    Pattern.compile("\\s+RETURNING\\s+(\\w+)\\s+INTO\\s+:(\\d+)\\s*$", Pattern.CASE_INSENSITIVE);
  private static final Pattern INSERT_TABLE =
    Pattern.compile("^\\s*INSERT\\s+INTO\\s+(" + MASK + "\\d+" + MASK + "|[\\w$#.]+)", Pattern.CASE_INSENSITIVE);
  private static final Pattern LOB_STORAGE =
    Pattern.compile("\\s*\\bLOB\\s*\\([^()]*\\)\\s*STORE\\s+AS\\s*(?:\\w+\\s*)?\\([^()]*\\)", Pattern.CASE_INSENSITIVE);
  private static final Pattern STORAGE = Pattern.compile("\\s*\\bSTORAGE\\s*\\([^()]*\\)", Pattern.CASE_INSENSITIVE);
  private static final Pattern EMPTY_BLOB = Pattern.compile("\\bempty_blob\\s*\\(\\s*\\)", Pattern.CASE_INSENSITIVE);
  private static final Pattern SECONDS =
    Pattern.compile("\\b(SYSDATE|SYSTIMESTAMP)\\s*([+-])\\s*(:\\d+|\\?|\\d+|\\w+)\\s*/\\s*86400\\b",
                    Pattern.CASE_INSENSITIVE);
  private static final Pattern BIND = Pattern.compile(":(\\d+)");
}
