package oracle.adfinternal.controller.metadata;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adfinternal.controller.util.ControllerSessionObject;

class PerUserCache implements ControllerSessionObject, Serializable{
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new instance of <code>PerUserCache</code> with the given parameters.
   * @param pageFlow the per user selected page flow definition
   * @param resourceNames the resouce names that define the task flow for the given page flow
   */
  public PerUserCache(PageFlow pageFlow, List<String> resourceNames) {
    super();
    mPageFlow = pageFlow;
    mResourceNames = resourceNames;
    mIsDirty = true;
  }

  /**
   * Check if the metadata cache has been initialized.
   * @return true if initialized. False otherwise.
   */
  public boolean isInitialized() {
    return (mPageFlow != null);
  }

  /**
   * Returns the Page Flow under cache.
   * @return Page Flow.
   */
  public PageFlow getPageFlow() {
    return mPageFlow;
  }

  /**
   * Returns the resource names under cache.
   * @return resource names
   */
  public List<String> getResourceNames() {
    return mResourceNames;
  }

  @Override
  public boolean isDirty() {
    return mIsDirty;
  }

  @Override
  public void resetDirtyState() {
    mIsDirty = false;
  }

  /**
   * Reads the object from an object stream. The default fields are deserialized
   * and the metadata cache data is reset.
   * @param in Input stream.
   * @throws IOException If the stream cannot be read.
   * @throws ClassNotFoundException If class is not there in the server.
   */
  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException  {
    in.defaultReadObject();
    // Reset the metadata cache.
    mPageFlow = null;
    mResourceNames = null;
    // Data is out of date as fields are marked as transient.
    mIsDirty = true;
  }
  
  private transient PageFlow mPageFlow;
  private transient List<String> mResourceNames;
  private transient boolean mIsDirty;
}
