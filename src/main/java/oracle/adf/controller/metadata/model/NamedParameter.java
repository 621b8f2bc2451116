package oracle.adf.controller.metadata.model;

/**
 * A parameter with a name.
 */
public interface NamedParameter
  extends Parameter
{
  /**
   * @return the name of the parameter
   */
  String getName();
}
