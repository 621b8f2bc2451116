package oracle.adfinternal.controller.rtfquery;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.rc.TaskFlowDescriptor;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.SecureParserFactory;

import org.xml.sax.SAXException;

/**
 * Builds the remote task flow query response content.
 */
class QueryResponseBuilder implements Serializable
{
  /**
   * Serialization version identifier.
   */
  @SuppressWarnings("compatibility:3019809310124813521")
  private static final long serialVersionUID = 1L;
  private static final String TASK_FLOW_REGISTRY_NAME = "META-INF/task-flow-registry.xml";
  private static final ADFLogger LOG = LogUtils.createADFLogger(QueryResponseBuilder.class);
  
  /**
   * Builds the basic content of the remote task flow query response 
   * before the addition of any optional MDS customizations.
   * @return a map of remote task flow descriptors
   * @throws IOException
   * @throws ServletException
   */
  Map<TaskFlowId, TaskFlowDescriptor> buildBaseContent() 
    throws IOException, ServletException
  {
    if (LOG.isFine())
    {
      LOG.fine("ADFc: Building remote task flow query base content.");
    }

    // Load all task-flow-registry.xml resources
    Map<TaskFlowId, TaskFlowDescriptor> baseDescriptors = new HashMap<>();
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    Enumeration<URL> registries =
      loader.getResources(TASK_FLOW_REGISTRY_NAME);
    while (registries.hasMoreElements())
    {
      URL registryUrl = registries.nextElement();
      loadBaseRegistry(registryUrl, baseDescriptors);
    }

    if (LOG.isFine())
    {
      String msg = String.format("ADFc: Completed building remote task " +
                                 "flow query base content, remote " +
                                 "flow count = %d.",
                                 baseDescriptors.size());
      LOG.fine(msg);
    }
   
    return baseDescriptors;
  }


  /**
   * Parses the task-flow-registry.xml file at the specified URL and
   * adds all remote task flow descriptors found to the specified
   * map of base task flow descriptors.
   * @param registryUrl the URL of the task-flow-registry.xml resource
   * @param baseDescriptors the map of remote task flow descriptors
   * @throws ServletException wrapping any checked exceptions encountered
   */
  private void loadBaseRegistry(URL registryUrl,
                                Map<TaskFlowId, TaskFlowDescriptor> baseDescriptors) 
    throws ServletException
  {
    if (LOG.isFine())
    {
      LOG.fine("ADFc: Loading task flow registry: " + registryUrl.toString());
    }
    
    // Parse the task-flow-registry.xml file and add all remote
    // task flow descriptors to the supplied map.
    try
    {
      InputStream inStream = null;
      try
      {
        SAXParser parser = SecureParserFactory.getSAXParser();
        TaskFlowRegistrySAXHandler handler = new TaskFlowRegistrySAXHandler();
        inStream = registryUrl.openStream();
        parser.parse(inStream, handler);
        baseDescriptors.putAll(handler.getRemoteFlowDescriptors());
      }
      finally
      {        
        if (inStream != null)
        {
          inStream.close();
        }
      }
    }
    catch (org.xml.sax.SAXException | IOException | ParserConfigurationException exc)
    {
      throw new ServletException(exc);
    }
  }
  
  
  /**
   * Validates that the remote task flow query response is authorized.
   * @return true if the remote task flow query response is authorized
   */
  boolean isResponseAuthorized()
  {
    // This is a subclass "hook" for performing a security check before
    // a remote task flow query response is serviced. It has been
    // implemented here as a no-op to allow subclasses to override. Without
    // any subclass implementation of this method security is effectively
    // disabled for the remote task flow query servlet. If a subclass
    // implements this method it should return only true if the query is
    // deemed authorized and false if not.
    return true;
  }
  

  /**
   * Performs any MDS application customizations on the remote
   * task flow query response content.
   * @param descriptors the remote task flow query response content
   */
  void addMDSChanges(Map<TaskFlowId, TaskFlowDescriptor> descriptors)
  {
    // This is a subclass "hook" for enabling MDS customization of a
    // remote task flow query response. It has been implemented here as
    // a no-op to allow subclasses to override.
  }
}
