/*
 * A view port's scope map lives in the session under an instance id made from a token, and its
 * name carries the view port id. put and putAll mark the scope dirty before they change the map.
 * The custom serialization writes the instance id, the view port id, the serialization mode and
 * then the map, and readObject reads them back in that same order. The constructor needs a current
 * AdfcContext for the serialization mode.
 */
package oracle.adfinternal.controller.state;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;

/**
 *  The view scope of a view port: it lives while the view port shows the same view and is
 *  replaced when the view port navigates to another view.
 */
public class ViewScope
  extends SessionBasedScopeMap
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * The synchronized wrapper lets several threads use the map; readObject replaces it with the map
   * that readScopeMap returns.
   */
  private Map<String, Object> mScopeMap = Collections.synchronizedMap(new HashMap<String, Object>());
  private String              mInstanceId;
  private String              mViewPortId;

  ViewScope(
    TokenGenerator tokenGenerator,
    String         viewPortId)
  {
    // The key is the fixed prefix plus the next token; if getNext() returns 7, the key is
    // "oracle.adf.controller.viewScope.7".
    mInstanceId = "oracle.adf.controller.viewScope." + tokenGenerator.getNext();
    mViewPortId = viewPortId;

    ControllerState state = AdfcContext.getCurrentInstance().getControllerState();
    mSerializationMode = state.getSerializationMode();
  }

  @Override
  Map<String, Object> getScopeMap()
  {
    return mScopeMap;
  }

  @Override
  boolean shouldIncludeHigherScopes()
  {
    // view scoped beans of the unbounded task flow are visible in every task flow
    return true;
  }

  @Override
  ManagedBeanScopeType getManagedBeanScopeType()
  {
    return ManagedBeanScopeType.view;
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public Object put(
    String key,
    Object value)
  {
    markDirty();
    return mScopeMap.put(key, value);
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public void putAll(
    Map<? extends String, ? extends Object> m)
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

  @Override
  protected String getScopeName()
  {
    return "viewScope[" + mViewPortId + "]";
  }

  private void writeObject(
    ObjectOutputStream out)
      throws IOException
  {
    // When alreadySerializing() reports true, nothing is written; the finally block calls
    // recursionCleanup() even when a write throws.
    if (alreadySerializing())
      return;

    try
    {
      out.writeObject(mInstanceId);
      out.writeObject(mViewPortId);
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
    // The read order must mirror writeObject exactly, or the casts fail.
    mInstanceId        = (String)in.readObject();
    mViewPortId        = (String)in.readObject();
    mSerializationMode = (SerializationMode)in.readObject();
    mScopeMap          = readScopeMap(in);
  }
}
