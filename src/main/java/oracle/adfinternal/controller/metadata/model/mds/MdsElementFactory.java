/*
 * Wraps the XML element factory so that the views and task flow definitions it creates come back
 * as audit-raising subclasses bound to one metadata object. The constructor reuses the wrapped
 * factory's parsing context, document and validation flag, so both factories build over the same
 * document.
 */
package oracle.adfinternal.controller.metadata.model.mds;

import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.View;
import oracle.adfinternal.controller.metadata.model.xml.AdfcElementFactoryXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.TaskFlowDefinitionXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.ViewXmlImpl;
import oracle.mds.core.MetadataObject;

public class MdsElementFactory extends AdfcElementFactoryXmlImpl 
{
  private MetadataObject mMO;

  MdsElementFactory(AdfcElementFactoryXmlImpl factory, MetadataObject mo)
  {
    super(factory.getParsingContext(), factory.getDocument(), factory.performIntegrityValidation());
    mMO = mo;
  }

  @Override
  public View createView(String pageName)
  {
    // A null from the base factory is passed back as null; any other result must be a ViewXmlImpl,
    // or the cast throws ClassCastException.
    View view = super.createView(pageName);
    return (view == null) ? null : new MdsView((ViewXmlImpl)view, mMO);
  }

  @Override
  public TaskFlowDefinition createTaskFlowDefinition(String localTaskFlowId)
  {
    TaskFlowDefinition taskFlow = super.createTaskFlowDefinition(localTaskFlowId);
    return (taskFlow == null) ? null : new MdsTaskFlowDefinition((TaskFlowDefinitionXmlImpl)taskFlow, mMO);
  }
}
