package oracle.adf.controller.metadata.model;

/**
 * A <code>case</code> of a router: the outcome chosen when its expression is
 * true.
 */
public interface RouterCase
  extends UIInfo
{
  /**
   * @return the EL expression that selects the case
   */
  String getExpression();

  /**
   * @return the outcome of the case
   */
  String getOutcome();
}
