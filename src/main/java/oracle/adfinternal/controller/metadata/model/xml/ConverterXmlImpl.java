/*
 * Reads an optional converter string from the "converter" child of a DOM node and holds it as a
 * Converter. parse trims that child's text, returns null when none is found, and otherwise builds
 * the object through the nested Builder, whose init fills inherited fields before the converter.
 * setConverter writes through the inherited node-value setter, and equivalent compares converters
 * before inherited state.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.Converter;
import oracle.adf.controller.metadata.model.ParsingContext;

import org.w3c.dom.Node;

/**
 * ConverterXmlImpl provides an XML-based implementation of the Converter
 * interface.
 */
public class ConverterXmlImpl
  extends UIInfoXmlImpl
  implements Converter
{
  /**
   * Constructor
   */
  protected ConverterXmlImpl()
  {
  }

  /*
   * ----------- Converter interface implementation -----------
   */

  /**
   * @inheritDoc
   */
  public String getConverter()
  {
    return mConverter;
  }

  /**
   * @inheritDoc
   */
  public boolean setConverter(String converter)
  {
    return setNodeValue("converter", converter);
  }

  boolean equivalent(ConverterXmlImpl other)
  {
    if (this == other) return true;
    if (other == null) return false;
    // Converter strings are compared first; the inherited fields decide only when those match.
    return equals(mConverter, other.mConverter) &&
           super.equivalent(other);
  }

  /**
   * Parses a Converter from the provided DOM Node.
   */
  public static Converter parse(ParsingContext pc, Node node)
  {
    String converter =  XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(node, "converter"));

    // With no converter text, no Converter object is produced at all.
    if (converter == null)
    {
      // optional
      return null;
    }

    ConverterXmlImpl.Builder builder = new Builder()
      .converter(converter);
      builder.parsingContext(pc);
    // The DOM node is attached only when the parsing context reports itself mutable.
    if (pc.isMutable()) builder.node(node);

    return builder.build();
  }

  /*
   * ------- Builder -------
   */
  @SuppressWarnings ("hiding")
  protected static class Builder
    extends UIInfoXmlImpl.Builder
  {
    public Builder()
    {
      super();
    }

    public ConverterXmlImpl.Builder converter(String converter)
    {
      mConverter = converter;
      return this;
    }

    public ConverterXmlImpl.Builder converter(Converter converter)
    {
      // A null source leaves any converter set earlier unchanged.
      if (converter != null) mConverter = converter.getConverter();
      return this;
    }

    @Override
    public ConverterXmlImpl build()
    {
      ConverterXmlImpl built = new ConverterXmlImpl();
      // init copies the inherited builder state first, then the converter string.
      init(built);
      return built;
    }

    protected void init(ConverterXmlImpl built)
    {
      super.init(built);
      built.mConverter = mConverter;
    }

    private String mConverter;
  }

  /*
   * ----------- Private data -----------
   */
  private String mConverter;
}
