package oracle.adf.controller.metadata.model;

/**
 * A metadata object of an ADF Controller document, which knows the context it
 * was parsed in.
 */
public interface AdfcNode
  extends NodeHolder
{
  /**
   * @return the context (document, location, task flow, mutability) this
   *         object was parsed in
   */
  ParsingContext getParsingContext();
}
