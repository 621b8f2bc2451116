package oracle.adf.controller.metadata.model;

/**
 * The <code>transport-guarantee</code> of a page flow's security settings.
 */
public enum TransportGuaranteeType
{
  /** Data must be sent so that it cannot be read in transit. */
  CONFIDENTIAL,
  /** Data must be sent so that it cannot be changed in transit. */
  INTEGRAL,
  /** No guarantee. */
  NONE
}
