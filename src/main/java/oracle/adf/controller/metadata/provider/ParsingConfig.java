package oracle.adf.controller.metadata.provider;

/**
 * What a metadata resource provider reads and how it parses it.
 */
public interface ParsingConfig
{
  /**
   * @return the name of the document to read
   */
  String getResourceName();

  /**
   * @return true when the document is read as part of the unbounded task flow
   */
  boolean isBootstrap();

  /**
   * @param bootstrap true when the document is read as part of the unbounded
   *                  task flow
   */
  void setBootstrap(boolean bootstrap);

  /**
   * @return true when the parsed resource may be changed
   */
  boolean isMutable();

  /**
   * @param mutable true when the parsed resource may be changed
   */
  void setMutable(boolean mutable);

  /**
   * @param mobile true when a mobile resource is asked for
   */
  void setMobile(boolean mobile);

  /**
   * @return true when documents added since the last read are picked up
   */
  boolean isPickUpNewResources();

  /**
   * @return true when the DOM is kept with the parsed resource and no cached
   *         copy is used
   */
  boolean isPreserveDOM();

  /**
   * @param preserveDOM true to keep the DOM and bypass the caches
   */
  void setPreserveDOM(boolean preserveDOM);

  /**
   * @return true when validation that may be costly for large documents is
   *         skipped
   */
  boolean isSkipIntegrityValidation();

  /**
   * @return true when customizations of the document apply; when false, a
   *         document without a root element is an error
   */
  boolean isUseCustomizations();
}
