// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * One iteration level: UNNEST source AS alias INDEX index, then its LETs, its WHERE and the next level.
 */
public class NestedIterationNode extends MqlNode {

    private ELNode _elNode;

    private String _alias;

    private String _index;

    private final List<LetNode> _letNodes = new ArrayList<>();

    private ELNode _whereNode;

    private NestedIterationNode _unnestNode;

    /** The expression iterated over. */
    public ELNode getELNode() {
        return _elNode;
    }

    public void setELNode(ELNode elNode) {
        _elNode = elNode;
    }

    public String getAlias() {
        return _alias;
    }

    public void setAlias(String alias) {
        _alias = alias;
    }

    /** The name of the variable holding the position (from 0), or null. */
    public String getIndex() {
        return _index;
    }

    public void setIndex(String index) {
        _index = index;
    }

    public List<LetNode> getLetNodes() {
        return _letNodes;
    }

    public void addLetNode(LetNode letNode) {
        _letNodes.add(letNode);
    }

    /** The filter of this level, or null. */
    public ELNode getWhereNode() {
        return _whereNode;
    }

    public void setWhereNode(ELNode whereNode) {
        _whereNode = whereNode;
    }

    public boolean hasUnnestNode() {
        return _unnestNode != null;
    }

    public NestedIterationNode getUnnestNode() {
        return _unnestNode;
    }

    public void setUnnestNode(NestedIterationNode unnestNode) {
        _unnestNode = unnestNode;
    }

    String keyword() {
        return "UNNEST";
    }

    @Override
    void print(StringBuilder sb, String indent) {
        sb.append(keyword()).append(' ').append(_elNode);
        if (_alias != null) {
            sb.append(" AS ").append(_alias);
        }
        if (_index != null) {
            sb.append(" INDEX ").append(_index);
        }
        LetNode.print(_letNodes, sb, indent);
        if (_whereNode != null) {
            sb.append(newLine(indent)).append("WHERE ").append(_whereNode);
        }
        if (_unnestNode != null) {
            sb.append(newLine(indent));
            _unnestNode.print(sb, indent);
        }
    }
}
