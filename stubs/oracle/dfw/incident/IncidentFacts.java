// Stand-in for Oracle Diagnostics Framework's IncidentFacts: facts about the incident a dump runs for.
package oracle.dfw.incident;

/**
 * Facts about an incident.
 */
public class IncidentFacts
{
  /**
   * @param synchronous whether the dumps run in the thread that reported the incident
   */
  public IncidentFacts(boolean synchronous)
  {
    mSynchronous = synchronous;
  }

  /**
   * @return true if the dumps run in the thread that reported the incident, so that its state can be read
   */
  public boolean isSynchronous()
  {
    return mSynchronous;
  }

  private final boolean mSynchronous;
}
