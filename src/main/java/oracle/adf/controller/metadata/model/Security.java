package oracle.adf.controller.metadata.model;

/**
 * The <code>security</code> settings of a page flow.
 */
public interface Security
{
  /**
   * @param security the settings that take precedence, may be null
   * @return a new object holding these settings overridden by the given ones
   */
  Security merge(Security security);

  /**
   * @return the transport guarantee, or null
   */
  TransportGuaranteeType getTransportGuarantee();
}
