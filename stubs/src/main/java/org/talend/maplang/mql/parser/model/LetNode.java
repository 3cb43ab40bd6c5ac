// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/** LET variable = expression. */
public class LetNode extends MqlNode {

    private String _variable;

    private ELNode _elNode;

    public String getVariable() {
        return _variable;
    }

    public void setVariable(String variable) {
        _variable = variable;
    }

    public ELNode getELNode() {
        return _elNode;
    }

    public void setELNode(ELNode elNode) {
        _elNode = elNode;
    }

    @Override
    void print(StringBuilder sb, String indent) {
        sb.append("LET ").append(_variable).append(" = ").append(_elNode);
    }

    static void print(Iterable<LetNode> lets, StringBuilder sb, String indent) {
        for (LetNode let : lets) {
            sb.append(newLine(indent));
            let.print(sb, indent);
        }
    }
}
