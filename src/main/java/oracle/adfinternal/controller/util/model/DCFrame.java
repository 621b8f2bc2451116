package oracle.adfinternal.controller.util.model;

import java.io.Serializable;

/**
 * The data control frame of a task flow instance: the data controls and the
 * transaction the task flow works with. With no data model present a frame
 * holds no data controls, so it has nothing to commit, roll back or save.
 */
public class DCFrame
  implements Serializable
{
  /**
   * @param name the name of the frame, unique in the session
   */
  DCFrame(String name)
  {
    mName = name;
  }

  /**
   * @return the name of the frame
   */
  public String getName()
  {
    return mName;
  }

  /**
   * Commits the frame's transaction.
   * @param exceptionHandler the handler of the model's exceptions, or null
   * @return whether the commit succeeded: always, nothing is pending
   */
  public boolean commit(ModelExceptionHandler exceptionHandler)
  {
    mDirty = false;
    return true;
  }

  /**
   * Rolls back the frame's transaction: the uncommitted changes are gone.
   */
  public void rollback()
  {
    mDirty = false;
  }

  /**
   * Records that data of the frame was changed and not committed.
   */
  void markDirty()
  {
    mDirty = true;
  }

  /**
   * @return whether the frame holds uncommitted changes
   */
  boolean isDirty()
  {
    return mDirty;
  }

  /**
   * Takes a savepoint of the frame's transaction, for a task flow that joins
   * it.
   * @return the savepoint: none, the frame holds no data
   */
  public TaskFlowSavepoint createSavepoint()
  {
    return null;
  }

  /**
   * Undoes the changes made since a savepoint; there are none.
   * @param savepoint the savepoint
   */
  public void restoreSavepoint(TaskFlowSavepoint savepoint)
  {
  }

  /**
   * Discards a savepoint; there is nothing to discard.
   * @param savepoint the savepoint
   */
  public void releaseSavepoint(TaskFlowSavepoint savepoint)
  {
  }

  @Override
  public String toString()
  {
    return "DCFrame[" + mName + "]";
  }

  private final String mName;
  private boolean mDirty;

  private static final long serialVersionUID = 1L;
}
