package oracle.adfinternal.controller.util.model;

/**
 * The data model's part in running one activity: it is told before and
 * after the activity runs, and supplies the handler for the model
 * exceptions raised meanwhile. With no data model present it has nothing to
 * do.
 */
public class DataBindingActivity
{
  /**
   * Creates the data binding part of an activity run.
   */
  DataBindingActivity()
  {
  }

  /**
   * Called before the activity runs; the data model has nothing to prepare.
   */
  public void beforeExecute()
  {
  }

  /**
   * Called after the activity ran; the data model has nothing to finish.
   */
  public void afterExecute()
  {
  }

  /**
   * @return the handler of model exceptions for the activity: none, since
   *         there is no data model
   */
  public ModelExceptionHandler getExceptionHandler()
  {
    return null;
  }
}
