// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * field = content, or field = IF (c1) content1 ELSE IF (c2) content2 [ELSE content] with conditional
 * contents.
 */
public class AssignNode extends MqlNode {

    private String _targetFieldName;

    private AssignContentNode _assignContentNode;

    private final List<ConditionalAssignContentNode> _conditionalAssignContentNodes = new ArrayList<>();

    public String getTargetFieldName() {
        return _targetFieldName;
    }

    public void setTargetFieldName(String targetFieldName) {
        _targetFieldName = targetFieldName;
    }

    public AssignContentNode getAssignContentNode() {
        return _assignContentNode;
    }

    public void setAssignContentNode(AssignContentNode assignContentNode) {
        _assignContentNode = assignContentNode;
    }

    public List<ConditionalAssignContentNode> getConditionalAssignContentNodes() {
        return _conditionalAssignContentNodes;
    }

    public void addConditionalAssignContentNode(ConditionalAssignContentNode node) {
        _conditionalAssignContentNodes.add(node);
    }

    @Override
    void print(StringBuilder sb, String indent) {
        sb.append(_targetFieldName).append(" = ");
        for (ConditionalAssignContentNode node : _conditionalAssignContentNodes) {
            node.print(sb, indent);
            sb.append(" ELSE ");
        }
        if (_assignContentNode != null) {
            _assignContentNode.print(sb, indent);
        } else if (!_conditionalAssignContentNodes.isEmpty()) {
            sb.setLength(sb.length() - " ELSE ".length());
        }
    }
}
