package oracle.adf.controller;

import java.io.Serializable;

/**
 * Identifies a task flow definition: the name of the document that holds it
 * and the value of its <code>id</code> attribute.
 */
public final class TaskFlowId implements Serializable
{
  /**
   * @param documentName the name of the document, for example
   *                     <code>/WEB-INF/flow.xml</code>
   * @param localTaskFlowId the id of the task flow inside that document
   */
  public TaskFlowId(String documentName, String localTaskFlowId)
  {
    if (documentName == null || localTaskFlowId == null)
      throw new IllegalArgumentException("TaskFlowId needs a document name and an id");
    mDocumentName = documentName;
    mLocalTaskFlowId = localTaskFlowId;
  }

  /**
   * @return the name of the document that holds the task flow
   */
  public String getDocumentName()
  {
    return mDocumentName;
  }

  /**
   * @return the id of the task flow inside its document
   */
  public String getLocalTaskFlowId()
  {
    return mLocalTaskFlowId;
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
      return true;
    if (!(other instanceof TaskFlowId))
      return false;
    TaskFlowId id = (TaskFlowId)other;
    return mDocumentName.equals(id.mDocumentName) &&
           mLocalTaskFlowId.equals(id.mLocalTaskFlowId);
  }

  @Override
  public int hashCode()
  {
    return mDocumentName.hashCode() * 31 + mLocalTaskFlowId.hashCode();
  }

  /**
   * @return <code>documentName#localTaskFlowId</code>
   */
  @Override
  public String toString()
  {
    return mDocumentName + "#" + mLocalTaskFlowId;
  }

  private final String mDocumentName;
  private final String mLocalTaskFlowId;
  private static final long serialVersionUID = 1L;
}
