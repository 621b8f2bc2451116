// Stand-in for Oracle ADF Share's AdfServerPlatformSupport: facts about the server platform the application runs
// on. The host here is a plain servlet container, which forms no server cluster.
package oracle.adf.share.platform;

/**
 * Facts about the server platform.
 */
public class AdfServerPlatformSupport
{
  /**
   * Creates the support of a plain servlet container; use
   * {@code AdfPlatformFactoryResolver.getAdfServerPlatformSupport()} to get the one in use.
   */
  public AdfServerPlatformSupport()
  {
  }

  /**
   * @return the name of the cluster the server belongs to; null, since a plain servlet container is not part
   *         of a cluster
   */
  public String getClusterName()
  {
    return null;
  }
}
