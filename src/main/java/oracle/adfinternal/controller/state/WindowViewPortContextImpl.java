package oracle.adfinternal.controller.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adfinternal.controller.util.JsfInterface;

/**
 *  A view port that fills a browser window: the JSF view of the request is its view.  There
 *  is one such view port per window; a window that shows a dialog names the view port it was
 *  opened from as its dialog parent.
 */
public abstract class WindowViewPortContextImpl
  extends ViewPortContextImpl
{
  private static final long serialVersionUID = 1L;

  // the id of the browser window; a restored save point takes the restoring request's
  String mWindowId;

  // the view port the dialog shown in this window was opened from, or null
  String mDialogParentViewPortId;

  private ViewInstance mLastSetViewInstance = new ViewInstance(null, null);

  // the state of the window when its page was last rendered
  private transient RootViewPortSaveState.SerializedForm mInMemorySavePoint;

  /**
   *  Constructor
   *  @param adfcContext the ADFc context
   *  @param tokenGenerator the session's token generator
   *  @param viewPortId the id of the view port, or null to make a new one
   *  @param windowId the id of the browser window
   */
  protected WindowViewPortContextImpl(
    AdfcContext    adfcContext,
    TokenGenerator tokenGenerator,
    String         viewPortId,
    String         windowId)
  {
    super(adfcContext, tokenGenerator, viewPortId);
    mWindowId = windowId;
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public String getWindowId()
  {
    return mWindowId;
  }

  /**
   *  Returns the view id of the request's JSF view.
   *  @return view id
   */
  @Override
  public String getViewId()
  {
    return JsfInterface.getInstance().getRootViewId();
  }

  /**
   *  Returns the view activity the request was submitted from, or the view activity shown
   *  if the request has none.
   *  @param adfcContext the ADFc context
   *  @return activity id
   */
  @Override
  public ActivityId getSubmittedActivityId(
    AdfcContext adfcContext)
  {
    verifyState();
    ActivityId submitted = adfcContext.getRequestState().getSubmittedActivityId();
    return (submitted != null) ? submitted : getViewActivityId();
  }

  /**
   *  Returns the id of the view port the dialog shown in this window was opened from.
   *  @return view port id, or null if this window shows no dialog
   */
  public String getDialogParentViewPortId()
  {
    return mDialogParentViewPortId;
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public boolean isDialogViewPort()
  {
    return mDialogParentViewPortId != null;
  }

  /**
   *  Returns the view instance last set on this view port.
   *  @return view instance
   */
  protected ViewInstance getLastSetViewInstance()
  {
    return mLastSetViewInstance;
  }

  /**
   *  Records the view instance set on this view port.
   *  @param viewInstance the view instance
   */
  protected void setLastSetViewInstance(
    ViewInstance viewInstance)
  {
    mLastSetViewInstance = viewInstance;
  }

  /**
   *  A window keeps the in-memory save point of its last rendered page.
   */
  @Override
  protected int getMaxSnapshots()
  {
    return 1;
  }

  /**
   *  Returns true if a critical task flow runs in this window.
   *  @return critical task flows present
   */
  public boolean areCriticalTaskFlowsPresent()
  {
    return getCriticalTaskFlowStackEntry() != null;
  }

  /**
   *  Returns the outermost running task flow marked critical.
   *  @return the stack entry, or null if no critical task flow runs
   */
  public PageFlowStackEntry getCriticalTaskFlowStackEntry()
  {
    MetadataService metadataService = MetadataService.getInstance();
    for (PageFlowStackEntry entry : getPageFlowStack().toArray(new PageFlowStackEntry[0]))
    {
      TaskFlowId taskFlowId = entry.getTaskFlowDefinitionId();
      if (taskFlowId != null && !entry.isRemoteTaskFlowCall())
      {
        TaskFlowDefinition definition = metadataService.getTaskFlowDefinition(taskFlowId);
        if (definition != null && definition.isCritical())
          return entry;
      }
    }
    return null;
  }

  /**
   *  Takes an in-memory save point: the serialized form of this window's root view port
   *  with its page flow scopes and view scopes (those of its child view ports too).  Only
   *  the latest one is kept.
   *  @param adfcContext the ADFc context
   */
  public void createInMemorySavePoint(
    AdfcContext adfcContext)
  {
    if (getMaxSnapshots() <= 0)
      return;

    Collection<PageFlowScope> pageFlowScopes = new ArrayList<PageFlowScope>();
    Collection<ViewScope> viewScopes = new ArrayList<ViewScope>();
    collectScopes(adfcContext, this, pageFlowScopes, viewScopes);

    RootViewPortSaveState saveState =
      new RootViewPortSaveState(getRootViewPortImpl(), viewScopes, pageFlowScopes);
    mInMemorySavePoint = RootViewPortSaveState.serialize(saveState);
  }

  /**
   *  Returns the in-memory save point taken when the window's page was last rendered.
   *  @return the serialized save state, or null if none was taken
   */
  public RootViewPortSaveState.SerializedForm getInMemorySavePoint()
  {
    return mInMemorySavePoint;
  }

  private static void collectScopes(
    AdfcContext               adfcContext,
    ViewPortContextImpl       viewPort,
    Collection<PageFlowScope> pageFlowScopes,
    Collection<ViewScope>     viewScopes)
  {
    for (PageFlowStackEntry entry : viewPort.getPageFlowStack().toArray(new PageFlowStackEntry[0]))
    {
      Iterator<PageFlowScope> scopes = entry.getPageFlowScopeStack().getIterator(adfcContext);
      while (scopes.hasNext())
      {
        pageFlowScopes.add(scopes.next());
      }
    }
    ViewScope viewScope = viewPort.findViewScope(adfcContext);
    if (viewScope != null)
    {
      viewScopes.add(viewScope);
    }

    ControllerState state = adfcContext.getControllerState();
    for (String childId : viewPort.getChildViewPortIds())
    {
      ViewPortContextImpl child = state.getViewPort(childId);
      if (child != null)
      {
        collectScopes(adfcContext, child, pageFlowScopes, viewScopes);
      }
    }
  }
}
