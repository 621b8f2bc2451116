package example;

/**
 * Request-scoped bean of the bookmarkable item view.
 */
public class Item
{
  public String getId()
  {
    return mId;
  }

  /**
   * Set from the bookmark parameter, e.g. /faces/item?id=42 gives "42".
   */
  public void setId(String id)
  {
    mId = id;
  }

  private String mId;
}
