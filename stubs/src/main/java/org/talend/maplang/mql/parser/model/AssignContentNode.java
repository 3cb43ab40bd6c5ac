// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.mql.parser.model;

/** The value given to a field or select: an expression, a block of fields, or a sub-query in parentheses. */
public class AssignContentNode extends MqlNode {

    private ExpressionNode _expressionNode;

    private BlockNode _blockNode;

    private QueryNode _subQueryNode;

    public ExpressionNode getExpressionNode() {
        return _expressionNode;
    }

    public void setExpressionNode(ExpressionNode expressionNode) {
        _expressionNode = expressionNode;
    }

    public BlockNode getBlockNode() {
        return _blockNode;
    }

    public void setBlockNode(BlockNode blockNode) {
        _blockNode = blockNode;
    }

    public QueryNode getSubQueryNode() {
        return _subQueryNode;
    }

    public void setSubQueryNode(QueryNode subQueryNode) {
        _subQueryNode = subQueryNode;
    }

    @Override
    void print(StringBuilder sb, String indent) {
        if (_expressionNode != null) {
            _expressionNode.print(sb, indent);
        } else if (_blockNode != null) {
            _blockNode.print(sb, indent);
        } else if (_subQueryNode != null) {
            sb.append('(').append(newLine(indent + "  "));
            _subQueryNode.print(sb, indent + "  ");
            sb.append(newLine(indent)).append(')');
        }
    }
}
