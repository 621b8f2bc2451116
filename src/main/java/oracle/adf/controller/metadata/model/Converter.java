package oracle.adf.controller.metadata.model;

/**
 * A metadata object with an optional converter.
 */
public interface Converter
  extends UIInfo
{
  /**
   * @return the converter (an EL expression), or null
   */
  String getConverter();
}
