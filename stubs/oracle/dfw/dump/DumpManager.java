// Stand-in for Oracle Diagnostics Framework's DumpManager: holds the registered diagnostic dumps by full name.
package oracle.dfw.dump;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the registered diagnostic dumps, by full name ({@code owner + "." + name}).
 */
public class DumpManager
{
  /**
   * Creates an empty manager; {@code DiagnosticsFramework.getDumpManager()} gives the one in use.
   */
  public DumpManager()
  {
  }

  /**
   * Registers a dump. A dump registered as not reloadable stays in place when another dump of the same full name
   * is registered later; a reloadable one is replaced.
   * @param dump the dump
   * @param reloadable whether a later registration of the same full name replaces this dump
   * @param context the context the dump is registered for; this stand-in has one JVM-wide context, so the
   *                value is not used (callers pass null for the default context)
   */
  public void registerDump(DiagnosticDump dump, boolean reloadable, Object context)
  {
    String fullName = dump.getOwner() + "." + dump.getName();
    mDumps.compute(fullName, (name, old) -> (old != null && !old.mReloadable)? old: new Entry(dump, reloadable));
  }

  /**
   * @param fullName the full name of a dump ({@code owner + "." + name})
   * @return the registered dump of that name, or null if there is none
   */
  public DiagnosticDump getDump(String fullName)
  {
    Entry entry = mDumps.get(fullName);
    return (entry == null)? null: entry.mDump;
  }

  private static final class Entry
  {
    Entry(DiagnosticDump dump, boolean reloadable)
    {
      mDump = dump;
      mReloadable = reloadable;
    }

    final DiagnosticDump mDump;
    final boolean mReloadable;
  }

  private final Map<String, Entry> mDumps = new ConcurrentHashMap<String, Entry>();
}
