// Stand-in for Oracle's DOM position API (oracle.bali.xml.dom.position): creates DomPosition objects for the
// places the controller inserts nodes at: the end of a node's children, and just before or after a node.
package oracle.bali.xml.dom.position;

import org.w3c.dom.Node;

/**
 * Creates {@link DomPosition} objects.
 */
public final class DomPositionFactory
{
  private DomPositionFactory()
  {
  }

  /**
   * @param container the node that receives the inserted node
   * @return the position after the last child of the container
   */
  public static DomPosition inside(Node container)
  {
    return new ChildPosition(container, null, false);
  }

  /**
   * @param sibling the node before which a node is inserted
   * @return the position just before the sibling, in the sibling's parent
   */
  public static DomPosition before(Node sibling)
  {
    return new ChildPosition(sibling.getParentNode(), sibling, false);
  }

  /**
   * @param sibling the node after which a node is inserted
   * @return the position just after the sibling, in the sibling's parent
   */
  public static DomPosition after(Node sibling)
  {
    return new ChildPosition(sibling.getParentNode(), sibling, true);
  }

  /**
   * A position among the children of a container: before or after a
   * reference child, or at the end when there is no reference child.
   */
  private static final class ChildPosition
    implements DomPosition
  {
    ChildPosition(Node container, Node reference, boolean after)
    {
      mContainer = container;
      mReference = reference;
      mAfter = after;
    }

    @Override
    public Node getContainer()
    {
      return mContainer;
    }

    @Override
    public Node insert(Node node)
    {
      Node next = null;
      // a reference child that has left the container since counts as absent
      if (mReference != null && mReference.getParentNode() == mContainer)
        next = mAfter ? mReference.getNextSibling() : mReference;
      return mContainer.insertBefore(node, next);
    }

    private final Node mContainer;
    private final Node mReference;
    private final boolean mAfter;
  }
}
