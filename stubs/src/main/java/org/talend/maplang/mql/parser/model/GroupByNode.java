// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;

/** GROUP BY key AS groupAs, then LETs evaluated per group. */
public class GroupByNode extends MqlNode {

    private ELNode _elNode;

    private String _groupAs;

    private final List<LetNode> _letNodes = new ArrayList<>();

    /** The grouping key. */
    public ELNode getELNode() {
        return _elNode;
    }

    public void setELNode(ELNode elNode) {
        _elNode = elNode;
    }

    /** The name of each group's rows. */
    public String getGroupAs() {
        return _groupAs;
    }

    public void setGroupAs(String groupAs) {
        _groupAs = groupAs;
    }

    public List<LetNode> getLetNodes() {
        return _letNodes;
    }

    public void addLetNode(LetNode letNode) {
        _letNodes.add(letNode);
    }

    @Override
    void print(StringBuilder sb, String indent) {
        sb.append("GROUP BY ").append(_elNode);
        if (_groupAs != null) {
            sb.append(" AS ").append(_groupAs);
        }
        LetNode.print(_letNodes, sb, indent);
    }
}
