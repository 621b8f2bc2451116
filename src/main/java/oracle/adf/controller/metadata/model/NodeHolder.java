package oracle.adf.controller.metadata.model;

import org.w3c.dom.Node;

/**
 * A metadata object that is backed by a DOM node of its document.
 */
public interface NodeHolder
{
  /**
   * @return the DOM node of this object, or null when the DOM was not kept
   */
  Node getNode();

  /**
   * @return the value of the <code>id</code> attribute of the node, or null
   */
  String getIdAttribute();
}
