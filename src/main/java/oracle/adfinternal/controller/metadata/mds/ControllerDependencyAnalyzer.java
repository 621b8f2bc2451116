/*
 * Registers MDS dependencies found in task flow metadata documents. A task-flow-call activity
 * links the activity's id in this document to the called task flow's document and local id. A task
 * flow definition with a template links its own local id to the template. Both
 * analyzeMetadataObject overloads reach analyzeDocument: one first parses a raw input source into
 * a DOM, the other uses the document the metadata object already holds. analyzeDocument reads the
 * DOM as a MetadataResource and passes each link to registerDependency.
 */
package oracle.adfinternal.controller.metadata.mds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.ParsingException;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.metadata.model.xml.MetadataResourceXmlImpl;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.SecureParserFactory;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MetadataObject;
import oracle.mds.dependency.DependencyAnalyzer;
import oracle.mds.dependency.DependencyRegistry;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.Id;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.naming.InvalidReferenceTypeException;
import oracle.mds.naming.MOName;
import oracle.mds.persistence.PManager;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Dependency analyzer responsible for registering inter-dependencies of
 * ADF Task Flow files.
 */
public class ControllerDependencyAnalyzer extends DependencyAnalyzer {
  public ControllerDependencyAnalyzer() {
    super();
  }

  /**
   * This implementation of the API parses the document from the
   * InputSource before analyzing it.
   */
  public void analyzeMetadataObject(MOName fromMO, InputSource src,
                                    PManager manager,
                                    DependencyRegistry registry) {

    InputStream is = src.getByteStream();

    Document doc = null;
    try {

      // Parse the document into a Document
      DocumentBuilder parser = SecureParserFactory.getDocumentBuilder();
      // The stream is parsed with the builder from SecureParserFactory rather than a plain JAXP
      // factory.
      doc = parser.parse(is);
      
      // The absolute MO name serves as the document name here; the other overload uses the
      // metadata object's own name.
      analyzeDocument(fromMO, doc, fromMO.getAbsoluteName(), registry);
      
    } catch (SAXException | IOException | ParserConfigurationException ex) {
      LOG.severe(ex);
      // Parse and configuration failures are logged and then rethrown unchecked as
      // ParsingException, so the caller sees the failure rather than an empty analysis.
      throw new ParsingException(ex);
    } finally {
      // The byte stream is closed here whether or not parsing succeeded; an IOException from close
      // is ignored, so it never hides the original error.
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Implementation of the API which can take advantage of the fact that
   * the document is already parsed for it to be passed into this method.
   */
  public void analyzeMetadataObject(MetadataObject fromMO,
                                    MDSSession session,
                                    DependencyRegistry registry) {

    analyzeDocument(fromMO.getReference().getMOName(), fromMO.getDocument(),
                    fromMO.getName(), registry);

  }

  private void analyzeDocument(MOName fromMO,
                               Document document,
                               String documentName, 
                               DependencyRegistry registry) {
    
    // A null for any argument makes this a silent no-op: nothing is logged and no dependency is
    // registered.
    if (fromMO == null || document == null || documentName == null || registry == null) {
      return;
    }
      
    // If the resource cannot be built and this returns null, the document contributes no
    // dependencies.
    MetadataResource resource = MetadataResourceXmlImpl.parse(document, documentName, null,
                                                              false, false, true, false);

    // For each activity/task-flow call, make call to registry
    if (resource != null) {
      Map<ActivityId, Activity> activities = resource.getAdfActivities();
               
      for (Activity activity : activities.values()) {
        // The activity type is matched by string, and the cast below relies on activities of this
        // type carrying TaskFlowCall metadata.
        if (activity.getType().equals("task-flow-call")) {
          TaskFlowCall taskFlowCall = (TaskFlowCall)activity.getMetadataObject();
          registerDependency(fromMO, activity.getId().getLocalActivityId(), 
                             taskFlowCall.getTaskFlowDefinitionId(), registry);
        }
      }

      // check for parameterized task-flows
      Map<TaskFlowId, ? extends TaskFlowDefinition> taskFlows = resource.getTaskFlowDefinitions();

      for (TaskFlowDefinition taskFlowDef : taskFlows.values()) {
        TaskFlowId templateId = taskFlowDef.getTemplateId();
        // Definitions without a template add nothing; only templated ones gain a dependency on
        // their template.
        if (templateId != null) {
          registerDependency(
                    fromMO, 
                    taskFlowDef.getTaskFlowId().getLocalTaskFlowId(), 
                    templateId, 
                    registry);
        }
      }
    }
  }
    
  /**
   * Converts both ends into MDS names; a malformed id or document name is logged and thrown as
   * ControllerException, which ends the analysis of the remaining activities.
   */
  private void registerDependency(MOName fromMO, String fromId,
                                  TaskFlowId taskFlowId,
                                  DependencyRegistry registry) {
    Id fromPartID = null;
    Id toPartID = null;
    MOName toMOName;
    try {
      fromPartID = Id.create(fromId);
      toPartID = Id.create(taskFlowId.getLocalTaskFlowId());
      toMOName = DocumentName.create(taskFlowId.getDocumentName());
    } catch (InvalidReferenceException irex) {
      LOG.severe(irex);
      throw new ControllerException(irex);
    } catch (InvalidReferenceTypeException irtex) {
      LOG.severe(irtex);
      throw new ControllerException(irtex);
    }
    // For example, activity "callOrders" calling local id "orders" in document "/orders.xml"
    // registers (fromMO, callOrders) to ("/orders.xml", orders).
    registry.registerDependency(fromMO, fromPartID, toMOName, toPartID);
  }
  
  private static final ADFLogger LOG =
          LogUtils.createADFLogger(ControllerDependencyAnalyzer.class);
}
