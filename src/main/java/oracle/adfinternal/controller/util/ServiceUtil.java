package oracle.adfinternal.controller.util;

import java.util.List;

import org.apache.myfaces.trinidad.util.ClassLoaderUtils;

/**
 * Finds service implementations named in <code>META-INF/services</code>
 * files.
 */
public final class ServiceUtil
{
  private ServiceUtil()
  {
  }

  /**
   * Creates an instance of each class listed in the
   * <code>META-INF/services/</code><i>serviceName</i> files that the context
   * class loader finds.
   * @param serviceName the service name, usually the name of the service type
   * @return the service instances, in the order listed; empty if none
   */
  public static <T> List<T> getServices(String serviceName)
  {
    return ClassLoaderUtils.getServices(serviceName);
  }
}
