// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.mql.parser.model;

import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * [FROM ...] [ORDER BY e, ...] [LIMIT n] [OFFSET n] SELECT [ENTRY] content; ENTRY marks a select making
 * the entries of a map.
 */
public class SelectNode extends MqlNode {

    private FromNode _fromNode;

    private AssignContentNode _assignContentNode;

    private List<ELNode> _orderByNodes;

    private ELNode _limitNode;

    private ELNode _offsetNode;

    private boolean _mapEntry;

    public FromNode getFromNode() {
        return _fromNode;
    }

    public void setFromNode(FromNode fromNode) {
        _fromNode = fromNode;
    }

    public AssignContentNode getAssignContentNode() {
        return _assignContentNode;
    }

    public void setAssignContentNode(AssignContentNode assignContentNode) {
        _assignContentNode = assignContentNode;
    }

    public List<ELNode> getOrderByNodes() {
        return _orderByNodes;
    }

    public void setOrderByNodes(List<ELNode> orderByNodes) {
        _orderByNodes = orderByNodes;
    }

    public ELNode getLimitNode() {
        return _limitNode;
    }

    public void setLimitNode(ELNode limitNode) {
        _limitNode = limitNode;
    }

    public ELNode getOffsetNode() {
        return _offsetNode;
    }

    public void setOffsetNode(ELNode offsetNode) {
        _offsetNode = offsetNode;
    }

    public boolean isMapEntry() {
        return _mapEntry;
    }

    public void setMapEntry(boolean mapEntry) {
        _mapEntry = mapEntry;
    }

    @Override
    void print(StringBuilder sb, String indent) {
        if (_fromNode != null) {
            _fromNode.print(sb, indent);
            sb.append(newLine(indent));
        }
        if (_orderByNodes != null && !_orderByNodes.isEmpty()) {
            sb.append("ORDER BY ");
            _orderByNodes.forEach(n -> sb.append(n).append(", "));
            sb.setLength(sb.length() - 2);
            sb.append(newLine(indent));
        }
        if (_limitNode != null) {
            sb.append("LIMIT ").append(_limitNode).append(newLine(indent));
        }
        if (_offsetNode != null) {
            sb.append("OFFSET ").append(_offsetNode).append(newLine(indent));
        }
        sb.append(_mapEntry ? "SELECT ENTRY " : "SELECT ");
        if (_assignContentNode != null) {
            _assignContentNode.print(sb, indent);
        }
    }
}
