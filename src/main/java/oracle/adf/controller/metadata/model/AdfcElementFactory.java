package oracle.adf.controller.metadata.model;

/**
 * Creates new metadata objects (and their DOM nodes) for a mutable document.
 */
public interface AdfcElementFactory
{
  /**
   * @return a new, empty train stop
   */
  TrainStop createTrainStop();
}
