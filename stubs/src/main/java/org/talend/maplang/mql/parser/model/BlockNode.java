// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

/** { field = content, ... }: the fields of a record, one a line. */
public class BlockNode extends MqlNode {

    private final List<AssignNode> _assignNodes = new ArrayList<>();

    public List<AssignNode> getAssignNodes() {
        return _assignNodes;
    }

    public void addAssignNode(AssignNode assignNode) {
        _assignNodes.add(assignNode);
    }

    @Override
    void print(StringBuilder sb, String indent) {
        sb.append('{');
        for (int i = 0; i < _assignNodes.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(newLine(indent + "  "));
            _assignNodes.get(i).print(sb, indent + "  ");
        }
        sb.append(newLine(indent)).append('}');
    }
}
