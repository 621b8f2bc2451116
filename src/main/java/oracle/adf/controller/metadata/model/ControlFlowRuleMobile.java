package oracle.adf.controller.metadata.model;

/**
 * A control flow rule of a mobile task flow, whose cases carry transitions.
 */
public interface ControlFlowRuleMobile
{
}
