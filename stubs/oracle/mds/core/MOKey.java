// Stand-in for Oracle MDS's MOKey: identifies one copy of a metadata object and the file version it was read from.
package oracle.mds.core;

import java.io.File;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The key of one copy of a metadata object: its document name and location. Keys are equal
 * when name and location are; each key also remembers the last-modified time of the file it
 * was made from, which {@link MDSSession#hasChanged(MOKey)} compares with the file's current one.
 */
public final class MOKey implements Serializable
{
  MOKey(String name, String location, long lastModified)
  {
    mName = name;
    mLocation = location;
    mLastModified = lastModified;
  }

  /**
   * @return true when the file's last-modified time differs from the one this key was made with
   */
  boolean isStale()
  {
    return lastModified(mLocation) != mLastModified;
  }

  long getLastModified()
  {
    return mLastModified;
  }

  /**
   * @return the last-modified time of the file (for a jar entry, of the jar) behind a location,
   *         or -1 when it is gone or unknown
   */
  static long lastModified(String location)
  {
    try
    {
      URL url = new URL(location);
      if ("jar".equals(url.getProtocol()))
      {
        String path = url.getPath();
        int bang = path.indexOf("!/");
        return bang > 0? lastModified(path.substring(0, bang)): -1L;
      }
      if ("file".equals(url.getProtocol()))
      {
        File file;
        try
        {
          file = new File(url.toURI());
        }
        catch (URISyntaxException e)
        {
          file = new File(url.getPath());
        }
        return file.exists()? file.lastModified(): -1L;
      }
      URLConnection connection = url.openConnection();
      connection.setUseCaches(false);
      return connection.getLastModified();
    }
    catch (Exception e)
    {
      return -1L;
    }
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof MOKey))
      return false;
    MOKey key = (MOKey)other;
    return mName.equals(key.mName) && mLocation.equals(key.mLocation);
  }

  @Override
  public int hashCode()
  {
    return 31 * mName.hashCode() + mLocation.hashCode();
  }

  @Override
  public String toString()
  {
    return "MOKey[" + mName + " @ " + mLocation + "]";
  }

  private static final long serialVersionUID = 1L;

  private final String mName;
  private final String mLocation;
  private final long mLastModified;
}
