package oracle.adf.controller.metadata.model;

/**
 * How a task flow return resolves the transaction the task flow started:
 * the <code>commit</code> or <code>rollback</code> element of its outcome.
 */
public enum TransactionResolution
{
  /** Commit the transaction. */
  COMMIT("commit"),
  /** Roll the transaction back. */
  ROLLBACK("rollback");

  private TransactionResolution(String name)
  {
    mName = name;
  }

  /**
   * @return the element name in the metadata document
   */
  public String getName()
  {
    return mName;
  }

  private final String mName;
}
