// Stand-in helper for Oracle MDS's dependency API: a DependencyRegistry that keeps what it is given.
package oracle.mds.dependency;

import java.util.ArrayList;
import java.util.List;

import oracle.mds.naming.Id;
import oracle.mds.naming.MOName;

/**
 * A registry that records every dependency in order, for hosts and tests.
 */
public class RecordingDependencyRegistry implements DependencyRegistry
{
  /** One recorded dependency. */
  public static final class Dependency
  {
    Dependency(MOName fromMO, Id fromId, MOName toMO, Id toId)
    {
      mFromMO = fromMO;
      mFromId = fromId;
      mToMO = toMO;
      mToId = toId;
    }

    /** @return the referring document */
    public MOName getFromMO()
    {
      return mFromMO;
    }

    /** @return the referring element */
    public Id getFromId()
    {
      return mFromId;
    }

    /** @return the referenced document */
    public MOName getToMO()
    {
      return mToMO;
    }

    /** @return the referenced element */
    public Id getToId()
    {
      return mToId;
    }

    /** @return "fromDocument#fromId -> toDocument#toId" */
    @Override
    public String toString()
    {
      return mFromMO + "#" + mFromId + " -> " + mToMO + "#" + mToId;
    }

    private final MOName mFromMO;
    private final Id mFromId;
    private final MOName mToMO;
    private final Id mToId;
  }

  @Override
  public synchronized void registerDependency(MOName fromMO, Id fromId, MOName toMO, Id toId)
  {
    mDependencies.add(new Dependency(fromMO, fromId, toMO, toId));
  }

  /**
   * @return a copy of the dependencies recorded so far, in order
   */
  public synchronized List<Dependency> getDependencies()
  {
    return new ArrayList<Dependency>(mDependencies);
  }

  private final List<Dependency> mDependencies = new ArrayList<Dependency>();
}
