package oracle.adf.controller.savepoint;

import java.io.Serializable;

/**
 * The attributes an application stores with a save point.
 */
public class SavePointAttributes implements Serializable
{
  /**
   * @return the description of the save point, or null
   */
  public String getDescription()
  {
    return mDescription;
  }

  /**
   * @param description the description of the save point
   */
  public void setDescription(String description)
  {
    mDescription = description;
  }

  private String mDescription;

  private static final long serialVersionUID = 1L;
}
