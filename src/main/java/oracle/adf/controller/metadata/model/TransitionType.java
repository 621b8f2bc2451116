package oracle.adf.controller.metadata.model;

/**
 * The animation of a navigation in a mobile task flow: the text of the
 * <code>transition</code> element of a control flow case. The constant of a
 * value is its spelling in upper case.
 */
public enum TransitionType
{
  /** <code>none</code> */
  NONE("none"),
  /** <code>fade</code> */
  FADE("fade"),
  /** <code>slideStart</code> */
  SLIDESTART("slideStart"),
  /** <code>slideEnd</code> */
  SLIDEEND("slideEnd"),
  /** <code>slideLeft</code> */
  SLIDELEFT("slideLeft"),
  /** <code>slideRight</code> */
  SLIDERIGHT("slideRight"),
  /** <code>slideUp</code> */
  SLIDEUP("slideUp"),
  /** <code>slideDown</code> */
  SLIDEDOWN("slideDown"),
  /** <code>flipStart</code> */
  FLIPSTART("flipStart"),
  /** <code>flipEnd</code> */
  FLIPEND("flipEnd"),
  /** <code>flipLeft</code> */
  FLIPLEFT("flipLeft"),
  /** <code>flipRight</code> */
  FLIPRIGHT("flipRight"),
  /** <code>zoomIn</code> */
  ZOOMIN("zoomIn"),
  /** <code>zoomOut</code> */
  ZOOMOUT("zoomOut");

  private TransitionType(String name)
  {
    mName = name;
  }

  /**
   * @return the value as written in the metadata document
   */
  public String getName()
  {
    return mName;
  }

  private final String mName;
}
