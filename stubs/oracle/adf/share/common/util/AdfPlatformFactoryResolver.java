// Stand-in for Oracle ADF Share's AdfPlatformFactoryResolver: hands out the support object of the server platform
// the application runs on (here always a plain servlet container).
package oracle.adf.share.common.util;

import oracle.adf.share.platform.AdfServerPlatformSupport;

/**
 * Resolves the platform support objects.
 */
public final class AdfPlatformFactoryResolver
{
  private AdfPlatformFactoryResolver()
  {
  }

  /**
   * @return the support object of the server platform
   */
  public static AdfServerPlatformSupport getAdfServerPlatformSupport()
  {
    return sServerPlatformSupport;
  }

  private static final AdfServerPlatformSupport sServerPlatformSupport = new AdfServerPlatformSupport();
}
