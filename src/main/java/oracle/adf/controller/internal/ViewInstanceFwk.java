package oracle.adf.controller.internal;

/**
 * The view shown by a view port, as set when the view was activated.
 */
public interface ViewInstanceFwk
{
}
