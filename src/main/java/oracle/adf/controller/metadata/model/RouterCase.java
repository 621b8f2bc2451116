package oracle.adf.controller.metadata.model;

/**
 * A <code>case</code> of a router: the outcome chosen when its expression is
 * true.
 */
public interface RouterCase
  extends UIInfo
{
}
