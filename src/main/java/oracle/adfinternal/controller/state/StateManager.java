package oracle.adfinternal.controller.state;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 *  Ties the JSF page to a controller state instance: the page carries the state token
 *  (request parameter <code>_adf.ctrl-state</code>) that brings the next request back to
 *  that state.
 */
public final class StateManager
{
  /** Name of the state token, as request parameter and as attribute of the view root. */
  public static final String STATE_TOKEN = "_adf.ctrl-state";

  private static final StateManager sInstance = new StateManager();

  private StateManager()
  {
  }

  /**
   *  Returns the state manager.
   *  @return state manager
   */
  public static StateManager getInstance()
  {
    return sInstance;
  }

  /**
   *  Records the state instance of the current JSF page: its state token becomes the
   *  view root's attribute {@link #STATE_TOKEN}, saved and restored with the view.
   *  @param stateInstance the state instance, or null to untie the page
   */
  public void setPageStateInstance(
    StateInstance stateInstance)
  {
    FacesContext facesContext = FacesContext.getCurrentInstance();
    UIViewRoot viewRoot = (facesContext == null) ? null : facesContext.getViewRoot();
    if (viewRoot == null)
      return;

    if (stateInstance == null)
    {
      viewRoot.getAttributes().remove(STATE_TOKEN);
    }
    else
    {
      viewRoot.getAttributes().put(STATE_TOKEN, stateInstance.getInstanceId());
    }
  }
}
