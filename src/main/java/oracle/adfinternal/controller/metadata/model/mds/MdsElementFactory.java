package oracle.adfinternal.controller.metadata.model.mds;

import oracle.adfinternal.controller.metadata.model.xml.AdfcElementFactoryXmlImpl;
import oracle.mds.core.MetadataObject;

public class MdsElementFactory extends AdfcElementFactoryXmlImpl 
{
  MdsElementFactory(AdfcElementFactoryXmlImpl factory, MetadataObject mo)
  {
    super(factory.getParsingContext(), factory.getDocument(), factory.performIntegrityValidation());
  }
}
