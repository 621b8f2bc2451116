package oracle.adf.controller.metadata.model;

import java.util.Map;

import oracle.adf.controller.metadata.ActivityId;

/**
 * A <code>control-flow-rule</code>: the cases that lead away from one
 * activity (or from every activity matched by a wildcard).
 */
public interface ControlFlowRule
  extends UIInfo
{
  /**
   * @return the from-activity id; may be a wildcard id
   */
  ActivityId getFromActivityId();

  /**
   * @param fromActivityId the new local from-activity id
   * @return true if the node could be changed
   */
  boolean setFromActivityId(String fromActivityId);

  /**
   * @return the cases with both a from-action and a from-outcome, by their
   *         action/outcome key
   */
  Map<String, ControlFlowCase> getActionAndOutcomeCases();

  /**
   * @return the cases with only a from-action, by action
   */
  Map<String, ControlFlowCase> getActionOnlyCases();

  /**
   * @return the cases with only a from-outcome, by outcome
   */
  Map<String, ControlFlowCase> getOutcomeOnlyCases();

  /**
   * Finds the case for an action and outcome: first a case matching both,
   * then one matching the outcome only, then the action only, and finally the
   * default case.
   * @param fromAction the action, may be null
   * @param outcome    the outcome, may be null
   * @return the matching case, or null
   */
  ControlFlowCase getControlFlowCase(String fromAction, String outcome);

  /**
   * @return the case with neither from-action nor from-outcome, or null
   */
  ControlFlowCase getDefaultCase();
}
