// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.expression.language;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an expression-language tree, as built by {@link ExpressionParser}.
 */
public class Node {

    private final NodeType _type;

    private final String _image;

    private final List<Node> _children = new ArrayList<>();

    Node(NodeType type, String image) {
        _type = type;
        _image = image;
    }

    /** Adds child and returns this. */
    Node add(Node child) {
        _children.add(child);
        return this;
    }

    public NodeType getType() {
        return _type;
    }

    public String getImage() {
        return _image;
    }

    public <T> T accept(ExprModelVisitor<T> visitor) {
        return _type.visit(visitor, this);
    }

    public boolean hasChildren() {
        return !_children.isEmpty();
    }

    public int getChildrenSize() {
        return _children.size();
    }

    public Node getChild(int index) {
        return _children.get(index);
    }

    /** The child of the given type at index among the children of that type. */
    public Node getChild(NodeType type, int index) {
        return _children.stream().filter(c -> c._type == type).skip(index).findFirst()
                .orElseThrow(IndexOutOfBoundsException::new);
    }

    public int getChildrenSize(NodeType type) {
        return (int) _children.stream().filter(c -> c._type == type).count();
    }

    public boolean hasChildOfType(NodeType type) {
        return getChildrenSize(type) > 0;
    }

    public Node getFirstChild(NodeType type) {
        return getChild(type, 0);
    }

    public Node getSingleChild() {
        if (_children.size() != 1) {
            throw new IllegalStateException(_type + " has " + _children.size() + " children");
        }
        return _children.get(0);
    }
}
