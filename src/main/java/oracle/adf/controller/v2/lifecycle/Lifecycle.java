package oracle.adf.controller.v2.lifecycle;

/**
 * The phases of the ADF page lifecycle that page phase listeners are told
 * about, besides the JSF phases of
 * {@link oracle.adf.controller.faces.lifecycle.JSFLifecycle}. Each ADF phase
 * runs at a JSF phase; its id is distinct from every JSF phase id (1-6).
 */
public final class Lifecycle
{
  private Lifecycle()
  {
  }

  /**
   * Prepares the model of the view to be processed: runs after the JSF
   * Restore View phase and, when the request navigated to another view,
   * again at the start of the JSF Render Response phase, before
   * {@link #PREPARE_RENDER_ID}.
   */
  public static final int PREPARE_MODEL_ID = 7;

  /**
   * Prepares the rendering of the view: runs at the start of the JSF Render
   * Response phase.
   */
  public static final int PREPARE_RENDER_ID = 8;
}
