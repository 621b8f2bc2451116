package oracle.adf.controller.metadata.model;

/**
 * A <code>url-parameter</code> of a bookmark or URL view.
 */
public interface UrlParameter
  extends Converter
{
  /**
   * @return the name of the parameter
   */
  String getName();

  /**
   * @return the value of the parameter (an EL expression)
   */
  String getValueExpression();
}
