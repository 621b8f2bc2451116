package oracle.adf.controller.metadata.model;

/**
 * The <code>outcome</code> of a task flow return activity.
 */
public interface Outcome
  extends UIInfo
{
  /**
   * @return the name of the outcome returned to the caller
   */
  String getName();

  /**
   * @return how the transaction is resolved on return, or null
   */
  TransactionResolution getTransactionResolution();

  /**
   * @return true if the task flow may be reentered after returning with this
   *         outcome
   */
  boolean isReentryAllowed();

  /**
   * @return true if the save point taken on entry is restored on return
   */
  boolean shouldRestoreSavePoint();
}
