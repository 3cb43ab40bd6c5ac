// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/** An EL expression in a query; prints as the expression's text. */
public class ExpressionNode extends MqlNode {

    private ELNode _elNode;

    public ELNode getELNode() {
        return _elNode;
    }

    public void setELNode(ELNode elNode) {
        _elNode = elNode;
    }

    @Override
    void print(StringBuilder sb, String indent) {
        sb.append(_elNode);
    }
}
