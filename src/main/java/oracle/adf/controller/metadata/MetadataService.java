package oracle.adf.controller.metadata;

import java.util.List;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adf.controller.metadata.provider.ParsingConfig;

/**
 * Entry point to the task flow metadata of an application: the unbounded
 * task flow, bounded task flows and their activities. The instance is made
 * on first use by the factory set with {@link #setFactory}.
 */
public abstract class MetadataService
{
  /**
   * @return the metadata service of the application
   * @throws IllegalStateException when no factory has been set
   */
  public static MetadataService getInstance()
  {
    MetadataService service = sInstance;
    if (service == null)
    {
      synchronized (MetadataService.class)
      {
        if (sInstance == null)
        {
          if (sFactory == null)
            throw new IllegalStateException("No MetadataServiceFactory has been set");
          sInstance = sFactory.getMetadataService(null, null);
        }
        service = sInstance;
      }
    }
    return service;
  }

  /**
   * Sets the factory that makes the instance; the next
   * {@link #getInstance} call makes a new one with it.
   *
   * @param factory the factory
   */
  public static synchronized void setFactory(MetadataServiceFactory factory)
  {
    sFactory = factory;
    sInstance = null;
  }

  /**
   * @param activityId the id of an activity
   * @return the activity, or null when there is none
   */
  public abstract Activity getActivity(ActivityId activityId);

  /**
   * @return the unbounded task flow, merged from every adfc-config document
   */
  public abstract PageFlow getAdfPageFlow();

  /**
   * @param taskFlowId the id of a task flow definition
   * @return the definition, or null when its document does not hold it
   */
  public abstract TaskFlowDefinition getTaskFlowDefinition(TaskFlowId taskFlowId);

  /**
   * @param templateId the id of a task flow template
   * @return the template, or null when its document does not hold it
   */
  public abstract TaskFlowDefinition getTaskFlowTemplate(TaskFlowId templateId);

  /**
   * @param config what to read and how
   * @return the resources the configuration names
   */
  public abstract List<MetadataResource> getMetadataResources(ParsingConfig config);

  private static volatile MetadataService sInstance;
  private static MetadataServiceFactory sFactory;
}
