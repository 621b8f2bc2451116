package oracle.adfinternal.controller.rtfquery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.rc.TaskFlowDescriptor;
import oracle.adf.controller.rc.TaskFlowRegistry;

/**
 * The remote task flow query servlet returns an XML document containing all the
 * logical application task flow ids and display names available for remote 
 * linking from another application.
 */
public class RemoteTaskFlowQueryServlet extends HttpServlet 
{
  /**
   * Serialization version identifier.
   */
  @SuppressWarnings("compatibility:-561387843631399081")
  private static final long serialVersionUID = 1L;
  private static final String XML_MIME_TYPE = "text/xml";
  private static final String BASE_DESCRIPTORS_KEY =
    "_adfc.baseRemoteFlowDescriptors";
  private QueryResponseBuilder mResponseBuilder;

  public RemoteTaskFlowQueryServlet()
  {
    super();
    mResponseBuilder = new QueryResponseBuilder();
  }
  
  /**
   * Initializes the servlet and builds and caches the base content for the
   * XML query response.
   */
  public void init() throws ServletException
  {
    // Pre-populate the base content if it isn't already cached.    
    getBaseDescriptors();
  }


  /**
   * For an authorized query, this method returns an XML document
   * describing all the application task flows that are invocable
   * by a remote application.
   * @see TaskFlowRegistry#write(java.io.OutputStream, boolean)
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException
  {
    if (mResponseBuilder.isResponseAuthorized())
    {
      // Generate a query response and write it to the HttpServletResponse.
      byte[] responseDocument = buildResponseDocument().getBytes(StandardCharsets.UTF_8);
      resp.setContentType(XML_MIME_TYPE);
      // The length is the UTF-8 byte count, not the character count; "é" is one character but two
      // bytes.
      resp.setContentLength(responseDocument.length);
      resp.setStatus(HttpServletResponse.SC_OK);
      resp.getOutputStream().write(responseDocument);
      resp.flushBuffer();
    }
    else
    {
      // An unauthorized caller gets a 403 with no registry content.
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
  }


  /**
   * Builds the response document containing the set
   * of remotely invocable task flows.
   * @return a String representation of the response document
   */
  private String buildResponseDocument() throws ServletException
  {
    // Get the base task flow descriptors and add any MDS changes to them
    Map<TaskFlowId, TaskFlowDescriptor> descriptors = getBaseDescriptors();
    // MDS changes are applied on every request, after the cached base is fetched, so each response
    // reflects the changes current at that time.
    mResponseBuilder.addMDSChanges(descriptors);
    
    // Add each of the task flow descriptors to a task flow registry.
    TaskFlowRegistry registry = new TaskFlowRegistry();
    for (TaskFlowDescriptor flow : descriptors.values())
    {
      registry.addTaskFlowDescriptor(flow);
    }

    // Write the XML representation of the task flow registry to an output
    // stream and return its String value.
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    try
    {
      registry.write(outStream, true);
    }
    catch (IOException e)
    {
      throw new ServletException(e);
    }
    // Decoding with UTF-8 matches the re-encoding in doGet, so the bytes round-trip unchanged.
    return new String(outStream.toByteArray(), StandardCharsets.UTF_8);
  }


  /**
   * Returns the base content for the XML query response. If this data 
   * was previously saved as a servlet context attribute then that 
   * cached instance is used, if not, the base content is generated from 
   * task-flow-registry.xml file(s) and saved to the servlet context.
   * @return a map of remote task flow descriptors
   */
  private synchronized Map<TaskFlowId, TaskFlowDescriptor> getBaseDescriptors()
    throws ServletException
  {
    // Retrieve any previously created base content from the servlet context 
    // first and if it isn't there then generate it and cache it.
    @SuppressWarnings("unchecked")
    Map<TaskFlowId, TaskFlowDescriptor> baseDescriptors = 
      (Map<TaskFlowId, TaskFlowDescriptor>)
        getServletContext().getAttribute(BASE_DESCRIPTORS_KEY);
    // A null attribute means nothing is cached yet; the method is synchronized so concurrent
    // callers on this instance don't both build it.
    if (baseDescriptors == null)
    {
      try
      {
        // IOException is wrapped so both init and doGet report build failures as ServletException.
        baseDescriptors = mResponseBuilder.buildBaseContent();
      }
      catch (IOException exc)
      {
        throw new ServletException(exc);
      }
      // Storing the map as a servlet context attribute means it is built once per application and
      // reused by every request and any servlet instance reading the same key.
      getServletContext().setAttribute(BASE_DESCRIPTORS_KEY, baseDescriptors);
    }
    return baseDescriptors;
  }

}
