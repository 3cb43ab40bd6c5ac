// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

/** A query: its selects, one after the other. */
public class QueryNode extends MqlNode {

    private final List<SelectNode> _selectNodes = new ArrayList<>();

    public List<SelectNode> getSelectNodes() {
        return _selectNodes;
    }

    public void addSelectNode(SelectNode selectNode) {
        _selectNodes.add(selectNode);
    }

    @Override
    void print(StringBuilder sb, String indent) {
        for (int i = 0; i < _selectNodes.size(); i++) {
            sb.append(i == 0 ? "" : newLine(indent));
            _selectNodes.get(i).print(sb, indent);
        }
    }
}
