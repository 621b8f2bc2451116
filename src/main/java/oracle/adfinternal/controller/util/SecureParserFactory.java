package oracle.adfinternal.controller.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Creates XML parsers that are safe for documents from outside: a document
 * type declaration is rejected, and no external entity, DTD or schema is
 * read.
 */
public final class SecureParserFactory
{
  private SecureParserFactory()
  {
  }

  /**
   * @return a new namespace-aware DOM parser that rejects DTDs and reports
   *         errors by throwing them
   * @throws ParserConfigurationException when the platform parser does not
   *         support the security settings
   */
  public static DocumentBuilder getDocumentBuilder()
    throws ParserConfigurationException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setFeature(DISALLOW_DOCTYPE, true);
    factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
    factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
    factory.setFeature(LOAD_EXTERNAL_DTD, false);
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);
    try
    {
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    }
    catch (IllegalArgumentException e)
    {
      // not supported by this parser; DTDs are rejected anyway
    }

    DocumentBuilder builder = factory.newDocumentBuilder();
    builder.setErrorHandler(THROWING_ERROR_HANDLER);
    return builder;
  }

  /**
   * @return a new SAX parser that rejects DTDs; it is not namespace aware, so
   *         handlers receive element names as written
   * @throws ParserConfigurationException when the platform parser does not
   *         support the security settings
   * @throws SAXException when the parser cannot be created
   */
  public static SAXParser getSAXParser()
    throws ParserConfigurationException, SAXException
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setFeature(DISALLOW_DOCTYPE, true);
    factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
    factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
    factory.setFeature(LOAD_EXTERNAL_DTD, false);
    factory.setXIncludeAware(false);

    SAXParser parser = factory.newSAXParser();
    try
    {
      parser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      parser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    }
    catch (SAXException e)
    {
      // not supported by this parser; DTDs are rejected anyway
    }
    return parser;
  }

  /** Reports warnings to nobody and throws errors instead of printing them. */
  private static final ErrorHandler THROWING_ERROR_HANDLER = new ErrorHandler()
  {
    @Override
    public void warning(SAXParseException exception)
    {
    }

    @Override
    public void error(SAXParseException exception)
      throws SAXException
    {
      throw exception;
    }

    @Override
    public void fatalError(SAXParseException exception)
      throws SAXException
    {
      throw exception;
    }
  };

  private static final String DISALLOW_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl";
  private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
  private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
  private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
}
