package oracle.adfinternal.controller.util;

import javax.servlet.http.HttpSessionBindingListener;

/**
 * A controller object kept in the HTTP session that hears when it is bound
 * to or unbound from the session, and whose notifications the controller can
 * switch off while it moves the object itself (e.g. when it stores the
 * object again under the same key).
 */
public interface ControllerSessionBindingListener
  extends HttpSessionBindingListener
{
  /**
   * @param ignore true to ignore the binding notifications that follow,
   *               false to heed them again
   */
  void ignoreBindingEvents(boolean ignore);
}
