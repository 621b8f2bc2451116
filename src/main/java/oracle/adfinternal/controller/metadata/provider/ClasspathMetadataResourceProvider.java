package oracle.adfinternal.controller.metadata.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import oracle.adf.controller.internal.metadata.provider.MetadataResource;
import oracle.adf.controller.internal.metadata.provider.MetadataResourceProvider;
import oracle.adf.controller.internal.metadata.provider.MutableMetadataResource;
import oracle.adf.controller.internal.metadata.xml.MetadataResourceXmlImpl;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.SecureParserFactory;
import oracle.adfinternal.controller.util.StringUtils;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Implementation of the MetadataResourceProvider interface that uses the
 * underlying classpath for resource loading. It supports access to metadata resources
 * through the classpath or within a servlet container.
 **/
@Deprecated
public class ClasspathMetadataResourceProvider implements MetadataResourceProvider
{
  /**
   * Create a new provider instance.
   */
  public ClasspathMetadataResourceProvider()
  {
    reinitialize();
  }

  /**
   * Load a metadata resource during bootstrapping. The call is delegated to
   * the normal load call.
   *
   * @param resourceName Bootstrap metadata resource list. If the resource name
   *                     corresponds to a valid metadata resource, it will
   *                     be added to the return list.
   * @return the metadata resource list of bootstrap resources.
   **/
  public List<? extends MetadataResource> getBootstrapResources(String resourceName)
  {
    // a little cheat but it works
    return getResources(resourceName);
  }

  /**
   * Retrieve and loads the resource from the underlying resource repository.
   * If the resource has not been loaded yet it will be loaded, otherwise
   * the cached resources are returned immediately.
   *
   * @param resourceName the name of the resource to load.
   * @return the list of metadata resources, empty if no resource can be loaded.
   **/
  public List<? extends MetadataResource> getResources(String resourceName)
  {
    List<MetadataResource> resources = mResourceCache.get(resourceName);
    if(resources == null)
    {
      resources = loadResource(resourceName);
      mResourceCache.put(resourceName, resources);
    }
    return resources;
  }

  /**
   * Reinitializes the internal caches.
   **/
  public void reinitialize()
  {
    // initialize the lookup caches
    mResourceCache = new MetadataObjectCache<String, List<MetadataResource>>();
  }

  /**
   * loads the given resource from the classpath.
   *
   * @param resourceName the name of the resource to load
   * @return the list of resources, empty if the resource can not be found.
   **/
  private List<MetadataResource> loadResource(final String resourceName)
  {
    List<MetadataResource> resourceList = new LinkedList<MetadataResource>();
    List<ResourceInfo> resourceInfos = getResourceInfos(resourceName);
    for (ResourceInfo info : resourceInfos)
    {
      Document document = getDocumentFromUrl(info.mResourceUrl);
      if (document != null)
      {
        MetadataResourceXmlImpl impl = MetadataResourceXmlImpl.parse(document, info.mResourceName, true, true);
        if (impl != null)
        {
          resourceList.add(impl);
        }
      }
    }
    return resourceList;
  }

  /**
   * Gets the resource infos for the underlying architecture.
   *
   * @param resourceName the name of the resource
   * @return a list of the resource infos.
   */
  private static List<ResourceInfo> getResourceInfos(final String resourceName)
  {
    if (resourceName.startsWith(WEB_INF))
    {
      // NOTE: servlet container specific functionality
      return getFromServletContext(resourceName);
    }
    else
    {
      // remove the leading slash from resources by classloaders
      String cleanedName = resourceName;
      if (cleanedName.charAt(0) == '/')
      {
        cleanedName = cleanedName.substring(1);
      }

      List<ResourceInfo> result = new LinkedList<ResourceInfo>();
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      try
      {
        boolean isMetadataFile = "adfc-config.xml".equals(StringUtils.getName(cleanedName));
        if (isMetadataFile)
        {
          Enumeration<URL> cpMetadataFiles = loader.getResources(cleanedName);
          while (cpMetadataFiles.hasMoreElements())
          {
            URL url = cpMetadataFiles.nextElement();
            result.add(new ResourceInfo(url, resourceName));
          }
        }
        else
        {
          URL url = loader.getResource(cleanedName);
          if (url != null)
          {
            result.add(new ResourceInfo(url, resourceName));
          }
        }
      }
      catch (IOException ioex)
      {
        LOG.severe(ioex);
      }

      return result;
    }
  }

  /**
   * Gets a resource info from the servlet context.
   *
   * @param resourceName the name of the resource
   * @return a list with the resource info, empty if the resource cannot be found.
   */
  private static List<ResourceInfo> getFromServletContext(final String resourceName)
  {
    List<ResourceInfo> infos = Collections.emptyList();
    JsfInterface jsf = JsfInterface.getInstance();
    if (!jsf.isFacesContextPresent())
    {
      return infos;
    }
    else
    {
      boolean logError = true;
      if (resourceName.equals("/WEB-INF/adfc-config.xml"))
      {
        // do not warn if meta information file does not exist
        logError = false;
      }

      URL url = jsf.getServletContextURL(resourceName, logError);
      if (url != null)
      {
        ResourceInfo info = new ResourceInfo(url, resourceName);
        infos = new ArrayList<ResourceInfo>(1);
        infos.add(info);
      }

      return infos;
    }
  }

  /**
   * Creates a document from the given url.
   *
   * @param url the url to read.
   * @return the document or <code>null</code> if the document could not be created.
   */
  private static Document getDocumentFromUrl(URL url)
  {
    Document document = null;
    try
    {
      DocumentBuilder documentBuilder = SecureParserFactory.getDocumentBuilder();
      InputStream inStream = null;
      try
      {
        inStream = url.openStream();
        document = documentBuilder.parse(inStream);
      }
      catch (IOException | SAXException ex)
      {
        LOG.severe(ex);
      }
      finally
      {
        if (inStream != null)
        {
          try
          {
            inStream.close();
          }
          catch (IOException ioex)
          {
            LOG.warning(ioex);
          }
        }
      }
    }
    catch (ParserConfigurationException pcex)
    {
      LOG.severe(pcex);
    }
    return document;
  }

  /**
   * {@inheritDoc}
   * @deprecated
   */
  @Deprecated
  public MutableMetadataResource getMutableResource(final String resourceName,
                                                    final boolean useCustomizations,
                                                    final boolean skipIntegrityValidation)
  {
    return getMutableResource(resourceName, useCustomizations, skipIntegrityValidation, false);
  }

  /**
   * {@inheritDoc}
   */
  public MutableMetadataResource getMutableResource(final String resourceName,
                                                    final boolean useCustomizations,
                                                    final boolean skipIntegrityValidation,
                                                    final boolean pickUpNewResources)
  {
    LOG.fine("ADFc: classpath metadata resource provider does not support update.");
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public boolean detectChanges(List<String> resourceNames)
  {
    return false;
  }

  /** The logging. */
  private static final ADFLogger LOG = LogUtils.createADFLogger(ClasspathMetadataResourceProvider.class);

  /** the path prefix for the servlet context. */
  private static final String WEB_INF = "/WEB-INF/";

  /** The resource cache. */
  private MetadataObjectCache<String, List<MetadataResource>> mResourceCache;

  /** Simple holder for a resource url and name*/
  private static class ResourceInfo
  {
    /**
     * Create a ResourceInfo.
     * @param url the resource url
     * @param name the resource name
     */
    ResourceInfo(URL url, String name)
    {
      mResourceUrl = url;
      mResourceName = name;
    }

    /** resource url */
    private URL mResourceUrl;

    /** the resource name */
    private String mResourceName;
  }
}
