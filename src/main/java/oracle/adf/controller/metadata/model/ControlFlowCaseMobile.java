package oracle.adf.controller.metadata.model;

/**
 * A control flow case of a mobile task flow, which may name a transition.
 */
public interface ControlFlowCaseMobile
  extends ControlFlowCase
{
}
