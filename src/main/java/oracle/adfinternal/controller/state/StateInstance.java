package oracle.adfinternal.controller.state;

import java.io.Serializable;

/**
 *  One state of a view port the client can come back to: the view port, the page flow stack
 *  entry and the page flow scope current when the state was made.  Its id is the state token
 *  that travels with the page as the request parameter <code>_adf.ctrl-state</code>.
 */
public class StateInstance
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String mInstanceId;
  private final String mViewPortId;
  private final String mPageFlowToken;
  private final String mPageFlowScopeId;

  /**
   *  Constructor
   *  @param instanceId the state token
   *  @param viewPortId the id of the view port the state belongs to
   *  @param pageFlowToken the instance token of the page flow stack entry
   *  @param pageFlowScopeId the instance id of the page flow scope
   */
  StateInstance(
    String instanceId,
    String viewPortId,
    String pageFlowToken,
    String pageFlowScopeId)
  {
    mInstanceId = instanceId;
    mViewPortId = viewPortId;
    mPageFlowToken = pageFlowToken;
    mPageFlowScopeId = pageFlowScopeId;
  }

  /**
   *  Returns the state token.
   *  @return id
   */
  public String getInstanceId()
  {
    return mInstanceId;
  }

  /**
   *  Returns the id of the view port this state belongs to.
   *  @return view port id
   */
  public String getCurrentViewPortContextId()
  {
    return mViewPortId;
  }

  String getPageFlowToken()
  {
    return mPageFlowToken;
  }

  String getPageFlowScopeId()
  {
    return mPageFlowScopeId;
  }
}
