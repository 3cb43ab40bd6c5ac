package com.valtano.transform.rep;

import com.valtano.transform.struct.ElemNode;

import java.util.Stack;

/**
 * Stack-based ElemWriter. The node given to the constructor stays at the bottom, so endElement
 * calls must never outnumber startElement calls.
 */
public class ElemWriterImpl implements ElemWriter
{
  /*
   * The stack of current ElemNodes being edited
   */
  private final Stack<ElemNode> _nodes;

  /*
   * Constructor that sets up the root of the ElemNode tree. The current
   * ElemNode then becomes this root node.
   */
  public ElemWriterImpl(ElemNode parentNode)
  {
    _nodes = new Stack<ElemNode>();
    _nodes.push(parentNode);
  }

  /*
   * Creation of a sub-ElemNode in the ElemNode tree. Add the new ElemNode at the
   * end of its parent Elem node and change the current node to the given
   * element. The parent ElemNode should be the current node on the stack.
   */
  public ElemNode startElement(String localName)
  {
    // Add at end
    return startElement(localName, getCurrentNode().getChildCount());
  }

  /*
   * Add the ElemNode at a specific location in the parent ElemNode.
   */
  public ElemNode startElement(String localName, int i)
  {
    ElemNode newElem = createElemNode(localName);
    // The node is inserted before it is pushed, so it becomes a child of the node that was
    // current.
    getCurrentNode().insert(newElem, i);
    return startElement(newElem);
  }

  /*
   * Change the current node to the given ElemNode and pushes it to the stack.
   * The returned ElemNode represents the form of the new current ElemNode.
   */
  public ElemNode startElement(ElemNode newElem)
  {
    return _nodes.push(newElem);
  }

  /*
   * Pops the last node on the stack and uses it as the last ElemNode.
   * TODO: NO CHECK IS PERFORMED OF THE STRING PASSED IN
   */
  public ElemNode endElement(String localName)
  {
    // Popping the constructor's root leaves the stack empty. After that, getCurrentNode and every
    // startElement throw EmptyStackException.
    return _nodes.pop();
  }

  /*
   * Returns the top of the stack as the current ElemNode.
   */
  public ElemNode getCurrentNode()
  {
    return _nodes.peek();
  }

  public void close()
  {

  }

  /*
   * Creates a new ElemNode from the base type of the current Elem node,
   * belonging to the same struct.
   * TODO: THIS REQUIRES THAT THE ELEMS HAVE BASE TYPE NODES ASSOCIATED WITH
   * THEM
   */
  private ElemNode createElemNode(String localName)
  {
    ElemNode parent = getCurrentNode();
    ElemNode node = (ElemNode) parent.getBaseTypeNode().createNode();
    node.setName(localName);
    node.setStructNode(parent.getStructNode());
    return node;
  }
}
