package oracle.adfinternal.controller.util.model;

import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.TaskFlowDefinition.DataControlScope;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * The controller's access to the data model (data control frames, binding
 * containers, uncommitted data). No data model (ADF Model) is present in
 * this product's host: frames are empty and there are no binding containers;
 * an application reports its uncommitted changes itself ({@link #markDataDirty}).
 */
public final class AdfmInterface
{
  private AdfmInterface()
  {
  }

  /**
   * @return the single instance
   */
  public static AdfmInterface getInstance()
  {
    return sInstance;
  }

  /**
   * Creates the data control frame of a task flow instance.
   * @param adfcContext the ADFc request context
   * @param name the name of the frame
   * @param parentFrame the frame of the calling task flow, or null
   * @param dataControlScope whether the task flow shares its caller's data
   *                         controls or has its own, or null
   * @return the frame
   */
  public DCFrame createDCFrame(AdfcContext adfcContext, String name, DCFrame parentFrame,
                               DataControlScope dataControlScope)
  {
    if (LOG.isFine())
      LOG.fine("ADFc: created DCFrame '" + name + "'");
    return new DCFrame(name);
  }

  /**
   * Releases the data control frame of an ended task flow instance; an
   * empty frame holds nothing to release.
   * @param adfcContext the ADFc request context
   * @param name the name of the frame
   */
  public void releaseDCFrame(AdfcContext adfcContext, String name)
  {
  }

  /**
   * @param activity the activity about to run
   * @return the data model's part in running it
   */
  public DataBindingActivity createDataBindingActivity(Activity activity)
  {
    return new DataBindingActivity();
  }

  /**
   * @return whether the data control frame of the current page holds
   *         uncommitted changes (see {@link #markDataDirty})
   */
  public boolean isDirtyDataInBindingHierarchy()
  {
    DCFrame frame = getCurrentDCFrame();
    return (frame != null) && frame.isDirty();
  }

  /**
   * Records that the application changed data of the current page's data
   * control frame (the frame of the task flow running in the current view
   * port) and has not committed it. With no ADF Model to track changes, an
   * application reports its uncommitted data this way; a commit or rollback
   * of the frame's transaction ends it.
   */
  public void markDataDirty()
  {
    DCFrame frame = getCurrentDCFrame();
    if (frame != null)
      frame.markDirty();
  }

  private static DCFrame getCurrentDCFrame()
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    ViewPortContextImpl viewPort = (adfcContext == null) ? null : adfcContext.getCurrentViewPort();
    PageFlowStackEntry entry = (viewPort == null) ? null : viewPort.getPageFlowStack().peek();
    return (entry == null) ? null : entry.getDCFrame();
  }

  /**
   * Releases the binding container of a page; there are none.
   * @param viewPort the view port that showed the page
   * @param path the page's path
   */
  public void releaseBindingContainer(ViewPortContextImpl viewPort, String path)
  {
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(AdfmInterface.class);

  private static final AdfmInterface sInstance = new AdfmInterface();
}
