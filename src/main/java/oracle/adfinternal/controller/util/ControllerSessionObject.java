package oracle.adfinternal.controller.util;

/**
 * A controller object kept in the HTTP session that knows whether it changed
 * since it was last stored, so that it is stored again (and replicated) only
 * when it did.
 */
public interface ControllerSessionObject
{
  /**
   * @return whether the object changed since {@link #resetDirtyState()}
   */
  boolean isDirty();

  /**
   * Marks the object as stored: not changed.
   */
  void resetDirtyState();
}
