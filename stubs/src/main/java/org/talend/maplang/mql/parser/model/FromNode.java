// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.mql.parser.model;

/** The first iteration level of a select: FROM ..., optionally followed by its GROUP BY. */
public class FromNode extends NestedIterationNode {

    private GroupByNode _groupByNode;

    public GroupByNode getGroupByNode() {
        return _groupByNode;
    }

    public void setGroupByNode(GroupByNode groupByNode) {
        _groupByNode = groupByNode;
    }

    @Override
    String keyword() {
        return "FROM";
    }

    @Override
    void print(StringBuilder sb, String indent) {
        super.print(sb, indent);
        if (_groupByNode != null) {
            sb.append(newLine(indent));
            _groupByNode.print(sb, indent);
        }
    }
}
