package oracle.adf.controller.metadata.model;

/**
 * An <code>input-page-parameter</code> of a view: a value copied before the
 * page is shown.
 */
public interface PageParameter
  extends UIInfo
{
  /**
   * @return the expression read
   */
  String getFromValue();

  /**
   * @return the expression written
   */
  String getToValue();
}
