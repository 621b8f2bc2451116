package oracle.adf.controller.metadata.model;

import oracle.adf.controller.metadata.ActivityId;

/**
 * A <code>control-flow-case</code>: the target activity reached for an
 * action and/or outcome, optionally guarded by an <code>if</code> condition.
 */
public interface ControlFlowCase
  extends UIInfo
{
  /**
   * @return the from-action, or null
   */
  String getFromAction();

  /**
   * @return the from-outcome, or null
   */
  String getFromOutcome();

  /**
   * @return the id of the target activity
   */
  ActivityId getTargetActivityId();

  /**
   * @return the EL expression of the <code>if</code> element, or null
   */
  String getGuardCondition();
}
