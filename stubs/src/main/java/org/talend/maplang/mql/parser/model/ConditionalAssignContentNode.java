// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/** IF (condition) content: a value given only when the condition holds. */
public class ConditionalAssignContentNode extends AssignContentNode {

    private ELNode _elNode;

    /** The condition. */
    public ELNode getELNode() {
        return _elNode;
    }

    public void setELNode(ELNode elNode) {
        _elNode = elNode;
    }

    @Override
    void print(StringBuilder sb, String indent) {
        sb.append("IF (").append(_elNode).append(") ");
        super.print(sb, indent);
    }
}
