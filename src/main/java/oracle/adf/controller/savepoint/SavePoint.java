package oracle.adf.controller.savepoint;

import java.io.Serializable;

/**
 * A save point: the stored controller state of a window, with the
 * attributes it was created with. It is stored in serialized form.
 */
public interface SavePoint extends Serializable
{
  /**
   * @return the attributes the save point was created with, or null
   */
  SavePointAttributes getAttributes();
}
