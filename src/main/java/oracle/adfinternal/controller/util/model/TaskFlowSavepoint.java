package oracle.adfinternal.controller.util.model;

import java.io.Serializable;

/**
 * A savepoint of the data model's transaction, taken when a task flow that
 * shares its caller's transaction starts, so that its changes can be undone
 * when it ends. With no data model present none is taken.
 */
public interface TaskFlowSavepoint
  extends Serializable
{
}
