package oracle.adf.controller.internal;

/**
 * Base of the controller's view ports: the root view port of a browser
 * window, and the child view ports of regions within it.
 */
public abstract class ViewPortContextFwk
{
}
