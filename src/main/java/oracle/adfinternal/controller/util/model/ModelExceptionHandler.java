package oracle.adfinternal.controller.util.model;

/**
 * Handles the exceptions the data model raises while the controller works
 * with it (e.g. when a task flow commits its transaction). With no data
 * model present there are none, and no handler exists.
 */
public interface ModelExceptionHandler
{
}
