package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;

import org.w3c.dom.Element;

/**
 * Interface for parsing XML metadata
 * 
 */
public interface ActivityParsingLogic
{
  /**
   * Returns the XML metadata object that contains all the information about the input node.
   * 
   * @return the metadata object.
   */
  public Object parseMetadata(ParsingContext pc, Element el);
}
