package oracle.adf.controller.metadata.model;

/**
 * The <code>transaction</code> setting of a task flow definition.
 */
public enum TransactionType
{
  /** Always start a new transaction. */
  NEW_TRANSACTION("new-transaction"),
  /** Join the caller's transaction, or start a new one if there is none. */
  REQUIRES_TRANSACTION("requires-transaction"),
  /** Join the caller's transaction; it must exist. */
  REQUIRES_EXISTING_TRANSACTION("requires-existing-transaction"),
  /** Join the caller's transaction if there is one. */
  SUPPORTS_TRANSACTION("supports-transaction");

  private TransactionType(String name)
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
