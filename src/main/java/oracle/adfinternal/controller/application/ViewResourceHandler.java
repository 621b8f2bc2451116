package oracle.adfinternal.controller.application;

import javax.faces.application.ResourceHandler;
import javax.faces.application.ResourceHandlerWrapper;
import javax.faces.application.ViewResource;
import javax.faces.context.FacesContext;

/**
 * Finds the page of a view activity when JSF loads the view of its view id.
 */
public class ViewResourceHandler
  extends ResourceHandlerWrapper
{
  /**
   * @param wrapped the resource handler this one decorates
   */
  public ViewResourceHandler(ResourceHandler wrapped)
  {
    super(wrapped);
  }

  @Override
  public ViewResource createViewResource(FacesContext context, String resourceName)
  {
    String page = ViewHandlerImpl.getPage(resourceName);
    return super.createViewResource(context, (page != null) ? page : resourceName);
  }
}
