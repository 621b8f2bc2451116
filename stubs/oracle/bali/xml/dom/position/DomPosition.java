// Stand-in for Oracle's DOM position API (oracle.bali.xml.dom.position): a place in a DOM tree where a node can be
// inserted, given as a container node and the child before which the new node goes.
package oracle.bali.xml.dom.position;

import org.w3c.dom.Node;

/**
 * A place in a DOM tree where a node can be inserted.
 */
public interface DomPosition
{
  /**
   * @return the node that receives an inserted node
   */
  Node getContainer();

  /**
   * Inserts a node at this position.
   * @param node the node to insert
   * @return the inserted node
   * @throws org.w3c.dom.DOMException when the DOM rejects the insertion
   */
  Node insert(Node node);
}
