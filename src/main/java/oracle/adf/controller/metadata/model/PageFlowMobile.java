package oracle.adf.controller.metadata.model;

/**
 * A page flow that may hold mobile control flow rules.
 */
public interface PageFlowMobile
{
}
