package oracle.adfinternal.controller.util.diagnostic;

import oracle.dfw.dump.DumpWriter;

/**
 * Dumpable - implementing dump() methods is required for all diagnostic dump
 * artifacts.
 */
public interface Dumpable {

  /**
   * Dumps the artifact to the DumpWriter.
   */
  public void dump(DumpWriter dw);

  /**
   * Dumps the artifact to the StringBuilder.
   */
  public void dump(StringBuilder sb);
}
