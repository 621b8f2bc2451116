package oracle.adfinternal.controller.state;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;

/**
 *  This is an internal implementation class which represents a pageFlow scope.  It is a carrier for two
 *  sessions objects: the managed property map for the pageFlow scope and the state information storage.
 */
public class PageFlowScope
  extends SessionBasedScopeMap
  implements Serializable
{
  private static final long serialVersionUID = 2L;

  /**
   * The synchronized wrapper serializes single put and get calls. readObject replaces it with
   * whatever readScopeMap returns.
   */
  private Map<String, Object> mScopeMap = Collections.synchronizedMap(new HashMap<String, Object>());
  private String             mInstanceId;
  private StateInstance      mStateInstance;
  private String             mParentInstanceId;
  /**
   * Not written by writeObject, so it is null after deserialization, and getScopeName then prints
   * "null".
   */
  private TaskFlowId         mOwningTaskFlow;

  PageFlowScope(
    TokenGenerator tokenGenerator, 
    String         parentInstanceId,
    TaskFlowId     owningTaskFlow)
  {
    mParentInstanceId = parentInstanceId;
    mOwningTaskFlow = owningTaskFlow;
    StringBuilder sb = new StringBuilder("oracle.adf.controller.pageFlowScope.");
    sb.append(tokenGenerator.getNext());
    // For example, token "a1" gives the instance ID "oracle.adf.controller.pageFlowScope.a1". This
    // ID is also the session key.
    mInstanceId = sb.toString();

    // Requires a current AdfcContext at construction time.
    ControllerState state = AdfcContext.getCurrentInstance().getControllerState();
    mSerializationMode    = state.getSerializationMode();
  }

  @Override
  Map<String, Object> getScopeMap()
  {
    return mScopeMap;
  }

  @Override
  boolean shouldIncludeHigherScopes()
  {
    // pageFlow scopes never include higher scopes
    return false;
  }

  @Override
  ManagedBeanScopeType getManagedBeanScopeType()
  {
    return ManagedBeanScopeType.pageFlow;
  }

  /**
   *  Returns the session key ID for this scope.
   *  @return id
   */
  public String getInstanceId()
  {
    return mInstanceId;
  }

  /**
   *  Returns the state instance associated with this scope.
   *  @return state
   */
  public StateInstance getStateInstance()
  {
    return mStateInstance;
  }

  /**
   *  Registers the state instance data.
   *  @param stateInstance
   */
  public void setStateInstance(
    StateInstance  stateInstance)
  {
    mStateInstance = stateInstance;
  }

  /**
   *  Returns the parent instance ID.
   *  @return id
   */
  String getParentInstanceId()
  {
    return mParentInstanceId;
  }

  /**
   *  Sets the instance ID of this scope from the given token.
   *  @param instanceToken the UUID to set
   */
  public void setInstanceId(
    String      instanceToken)
  {
    // Same prefix as the constructor, so callers pass the bare token, not a full instance ID.
    StringBuilder sb = new StringBuilder("oracle.adf.controller.pageFlowScope.");
    sb.append(instanceToken);
    mInstanceId = sb.toString();
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public Object put(
    String  key, 
    Object  value)
  {
    // All writes should go through put or putAll so the scope is marked dirty. Writing directly to
    // the map from getScopeMap() skips that.
    markDirty();
    return mScopeMap.put(key, value);
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public void putAll(
    Map<? extends String,? extends Object>  m)
  {
    markDirty();
    mScopeMap.putAll(m);
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public String getSessionKey()
  {
    return mInstanceId;
  }

  TaskFlowId getOwningTaskFlow()
  {
    return mOwningTaskFlow;
  }

  private void writeObject(
    ObjectOutputStream out)
      throws IOException
  {
    // check whether we are already serializing
    if (alreadySerializing())
      return;

    try
    {
      out.writeObject(mInstanceId);
      out.writeObject(mParentInstanceId);
      out.writeObject(mStateInstance);
      out.writeObject(mSerializationMode);
      writeScopeMap(out, mScopeMap);
    }
    finally
    {
      recursionCleanup();
    }
  }

  private void readObject(
    ObjectInputStream in)
      throws IOException, ClassNotFoundException
  {
     // Fields must be read in exactly the order writeObject writes them.
     mInstanceId        = (String)in.readObject();
     mParentInstanceId  = (String)in.readObject();
     mStateInstance     = (StateInstance)in.readObject();
     mSerializationMode = (SerializationMode)in.readObject();
     mScopeMap          = readScopeMap(in);
  }

  @Override
  protected String getScopeName()
  {
    StringBuilder sb = new StringBuilder("pageFlowScope[");
    if (mOwningTaskFlow != null)
    {
      sb.append(mOwningTaskFlow.toString());
    }
    else
    {
      sb.append("null");
    }
    sb.append("]");

    return sb.toString();
  }
}
