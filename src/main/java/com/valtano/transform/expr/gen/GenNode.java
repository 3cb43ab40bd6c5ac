/*
 * Mutable tree node used to build the text of a generated expression; handlers create nodes, link
 * parent and child in both directions and may reorder or move children. generate walks the tree
 * depth-first, writing a keyword or the node's value for its type, then its children
 * comma-separated, in parentheses when the node is not the root and has children.
 */
package com.valtano.transform.expr.gen;

import java.util.ArrayList;
import java.util.List;

public class GenNode {
  private Type _type;
  private String _value;
  private GenNode _parent;
  private List<GenNode> _children = new ArrayList<GenNode>();
  /**
   * Read only by generate for REF nodes, where it must be non-null, or generate throws.
   */
  private GenNode _refNode;
  

  public GenNode(Type type) {
    this(type, null);
  }

  public GenNode(Type type, String value) {
    _type = type;
    _value = value;
  }

  public void setValue(String value) {
    _value = value;
  }
  
  public String getValue() {
    return _value;
  }

  public GenNode getParent() {
    return _parent;
  }

  public void setParent(GenNode parent) {
    _parent = parent;
  }

  public Type getType() {
    return _type;
  }

  public void addChild(GenNode child) {
    _children.add(child);
  }

  public void insertChild(GenNode child, int index) {
    _children.add(index, child);
  }
  
  /**
   * Removes only the first occurrence; GenNode does not override equals, so matching is by
   * identity.
   */
  public void removeChild(GenNode child) {
    _children.remove(child);
  }
  
  public int getChildrenSize() {
    return _children.size();
  }

  public GenNode getChild(int index) {
    return _children.get(index);
  }
  
  /**
   * Detaches every child, then inserts them at targetIndex in their original order and reparents
   * them; moving [a,b] into [x,y] at index 1 gives [x,a,b,y].
   */
  public void moveChildrenTo(GenNode targetNode, int targetIndex) {
    List<GenNode> children = dissociateChildren();
    for (int i=0; i<children.size(); i++) {
      GenNode child = children.get(i);
      targetNode.insertChild(child, targetIndex+i);
      child.setParent(targetNode);
    }
  }
  
  /**
   * Copies the list before clearing it, so the returned children outlive the clear, and each comes
   * back with a null parent.
   */
  public List<GenNode> dissociateChildren() {
    List<GenNode> children = new ArrayList<GenNode>(_children);
    _children.clear();
    for (GenNode child : children) {
      child.setParent(null);
    }
    return children;
  }

  public void setRefNode(GenNode refNode) {
    _refNode = refNode;
  }
  
  public GenNode getRefNode() {
    return _refNode;
  }
  
  public boolean isRoot() {
    if (_type == Type.ROOT) {
      return true;
    }
    return false;
  }
  
  /**
   * True only for OR and AND.
   */
  public boolean canBeGrouped() {
    if (_type == Type.OR ||
        _type == Type.AND) {
      return true;
    }
    return false;
  }
  
  public void generate(StringBuffer buf) {
    int size = _children.size();
    // By default, parentheses wrap the children of any non-root node with children; IF_THEN with
    // children c and t gives IfThen(c,t), and with no children only IfThen.
    boolean needParenthesis = (!isRoot() && size > 0);
    switch (_type) {
      // BLOCK writes nothing of its own and no parentheses, so its children are comma-joined
      // inline; ROOT has no case and behaves the same.
      case BLOCK: {
        needParenthesis = false;
        break;
      }
      case IF_THEN: {
        buf.append("IfThen");
        break;
      }
      case IF_THEN_ELSE: {
        buf.append("IfThenElse");
        break;
      }      
      case SET_VAR: {
        buf.append("SetVariable");
        break;
      }
      case GET_VAR: {
        buf.append("GetVariable");
        break;
      }
      case NOT: {
        buf.append("Not");
        break;
      }
      // No break: execution falls through to append _value, and parentheses are forced even with
      // no children, giving Name().
      case FUNC_CALL: {
        needParenthesis  = true;
      }
      case ADD:
      case OR:
      case COMP:
      case MULT:
      case AND:
      case PATH:
      case VALUE: {
        buf.append(_value);
        break;
      }
      case CONST: {
        buf.append("Constant");
        break;
      }
      // Writes the whole referenced subtree first, then this node's own children, if any, in
      // parentheses.
      case REF: {
        _refNode.generate(buf);
        break;
      }
    }
    if (needParenthesis) {
      buf.append("(");
    }
    for (int i=0; i<size; i++) {
      GenNode child = _children.get(i);
      child.generate(buf);
      if (i < size-1) {
        buf.append(",");
      }
    }
    if (needParenthesis) {
      buf.append(")");
    }
  }
  
  public enum Type{
    ROOT,
    BLOCK,
    IF_THEN,
    IF_THEN_ELSE,
    SET_VAR,
    GET_VAR,
    NOT,
    ADD,
    OR, 
    COMP, 
    MULT,
    AND,
    CONST,
    PATH,
    FUNC_CALL,
    REF,
    VALUE
  }
}
