package oracle.adf.controller.v2.lifecycle;

/**
 * Tells a page phase listener which phase begins or ends.
 */
public class PagePhaseEvent
{
  /**
   * @param phaseId a phase id of {@link Lifecycle} or of
   *        {@link oracle.adf.controller.faces.lifecycle.JSFLifecycle}
   */
  public PagePhaseEvent(int phaseId)
  {
    mPhaseId = phaseId;
  }

  /**
   * @return the phase id, of {@link Lifecycle} or of
   *         {@link oracle.adf.controller.faces.lifecycle.JSFLifecycle}
   */
  public int getPhaseId()
  {
    return mPhaseId;
  }

  private final int mPhaseId;
}
