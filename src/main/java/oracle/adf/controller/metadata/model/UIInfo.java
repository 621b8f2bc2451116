package oracle.adf.controller.metadata.model;

/**
 * Information used to show a metadata object in a tool: its
 * <code>description</code>, <code>display-name</code> and <code>icon</code>.
 */
public interface UIInfo
  extends AdfcNode
{
  /**
   * @return the description (also the tooltip), or null
   */
  String getDescription();

  /**
   * @return the display name, or null
   */
  String getDisplayName();

  /**
   * @return the location of the large icon, or null
   */
  String getLargeIcon();

  /**
   * @return the location of the small icon, or null
   */
  String getSmallIcon();
}
