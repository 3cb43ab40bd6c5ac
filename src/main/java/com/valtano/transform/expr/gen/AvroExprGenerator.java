/*
 * Turns a parsed expression-language tree into a tree of GenNode objects using double dispatch.
 * Each visit method builds a GenNode for its AST node, calls accept(this) on the children, and
 * attaches the results with linkNodes, which sets both the parent and child links. If/else-if
 * chains and switch cases become nested IF_THEN and IF_THEN_ELSE nodes by recursing on a branch
 * index. A path provider must be set with setProvider before any field location is visited.
 * Literals become CONST nodes that hold rendered text, and variables become GET_VAR or SET_VAR
 * nodes that hold a bracketed name selector.
 */
package com.valtano.transform.expr.gen;

import com.valtano.transform.expr.Messages;
import com.valtano.transform.func.functions.VariableNode;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.expression.language.ExprLangNameUtils;
import org.talend.transform.expression.language.ExprModelVisitor;
import org.talend.transform.expression.language.Node;
import org.talend.transform.expression.language.NodeType;
import org.talend.transform.expression.language.interpreter.AvroExprValue;

/**
 * Expression language AST visitor that builds a GenNode intermediate representation.
 */
public class AvroExprGenerator implements ExprModelVisitor<GenNode> {

    private static final Logger _log = LoggerFactory.getLogger(AvroExprGenerator.class);

    /**
     * Maps location strings to paths; it stays null until setProvider is called, and visitAvroLoc
     * throws IllegalStateException while it is null.
     */
    private TdmPathProvider _provider;

    public void setProvider(final TdmPathProvider provider) {
        _provider = provider;
    }

    /**
     * Returns the parent rather than the child, so a visit method can attach its last child and
     * return the finished node in one statement, as visitOpExpr does.
     */
    protected GenNode linkNodes(final GenNode parent, final GenNode child) {
        child.setParent(parent);
        parent.addChild(child);
        return parent;
    }

    @Override
    public GenNode visitRoot(final Node rootNode) {
        GenNode root = new GenNode(GenNode.Type.ROOT);
        visitAndLinkChildren(rootNode, root);
        return root;
    }

    @Override
    public GenNode visitBlock(final Node blockNode) {
        GenNode block = new GenNode(GenNode.Type.BLOCK);
        visitAndLinkChildren(blockNode, block);
        return block;
    }

    @Override
    public GenNode visitIfThenElse(final Node ifThenElseNode) {
        // Starts the chain at index 0, using the count of CONDITION children; the condition at
        // each index is paired with the THEN child at the same index.
        return visitIfThenElse(ifThenElseNode, ifThenElseNode.getChildrenSize(NodeType.CONDITION), 0);
    }

    protected GenNode visitIfThenElse(final Node ifThenElseNode, final int nbrOfCond,
            final int index) {
        StringBuffer varName = new StringBuffer();
        // Only the last condition of a chain with no ELSE gets IF_THEN. For two conditions plus an
        // else, index 0 is IF_THEN_ELSE with index 1 nested under it, and index 1 is IF_THEN_ELSE
        // whose third child is the ELSE branch. Without an else, index 1 is IF_THEN with just two
        // children.
        GenNode.Type type = (index >= nbrOfCond - 1) && !ifThenElseNode.hasChildOfType(NodeType.ELSE)
                ? GenNode.Type.IF_THEN : GenNode.Type.IF_THEN_ELSE;
        GenNode node = new GenNode(type);
        // Condition
        linkNodes(node, ifThenElseNode.getChild(NodeType.CONDITION, index)
                .accept(this));
        // Then
        linkNodes(node, ifThenElseNode.getChild(NodeType.THEN, index).accept(this));
        // Else / Else if
        if (type == GenNode.Type.IF_THEN_ELSE) {
            // Children are ordered condition, then, else; any index before the last recurses, so
            // each else-if becomes the else child of the node before it.
            if (index < nbrOfCond - 1) {
                // Else if
                linkNodes(node, visitIfThenElse(ifThenElseNode, nbrOfCond, index + 1));
            } else {
                linkNodes(node, ifThenElseNode.getFirstChild(NodeType.ELSE)
                        .accept(this));
            }
        }
        return node;
    }

    @Override
    public GenNode visitSwitchCases(final Node switchNode) {
        // The switch expression is visited only once here, and every case compares against this
        // same GenNode through a REF node instead of rebuilding it.
        GenNode switchConditionNode = (GenNode) switchNode.getFirstChild(NodeType.CONDITION)
                .accept(this);
        return visitSwitchCase(switchNode, switchConditionNode, switchNode.getChildrenSize(NodeType.CASE), 0);
    }

    protected GenNode visitSwitchCase(final Node switchNode, final GenNode switchExprNode,
            final int nbrOfCases, final int index) {
        // Follows the same rule as the if chain, with DEFAULT in place of ELSE: only the last case
        // with no DEFAULT gets IF_THEN.
        GenNode.Type type = (index >= nbrOfCases - 1) && !switchNode.hasChildOfType(NodeType.DEFAULT)
                ? GenNode.Type.IF_THEN : GenNode.Type.IF_THEN_ELSE;
        GenNode node = new GenNode(type);
        // Equal
        GenNode condNode = new GenNode(GenNode.Type.COMP, "Equal");
        // Each case becomes an Equal comparison. Its left operand is a REF to the shared switch
        // expression, and its right operand is the case's child 0, the choice value; child 1 of
        // the case is the branch body.
        linkNodes(node, condNode);
        // Var
        GenNode refNode = new GenNode(GenNode.Type.REF);
        // The REF carries no children; it only points at the shared switch-expression node.
        refNode.setRefNode(switchExprNode);
        linkNodes(condNode, refNode);
        // Case Choice
        Node caseNode = switchNode.getChild(NodeType.CASE, index);
        linkNodes(condNode, caseNode.getChild(0).accept(this));
        // Case Expression
        linkNodes(node, caseNode.getChild(1).accept(this));
        // Default / Case if
        if (type == GenNode.Type.IF_THEN_ELSE) {
            if (index < nbrOfCases - 1) {
                // Case if
                linkNodes(node, visitSwitchCase(switchNode, switchExprNode, nbrOfCases, index + 1));
            } else {
                linkNodes(node, switchNode.getFirstChild(NodeType.DEFAULT)
                        .accept(this));
            }
        }
        return node;
    }

    @Override
    public GenNode visitAssignVariable(final Node assignVarNode) {
        GenNode node = new GenNode(GenNode.Type.SET_VAR);
        // SET_VAR holds the variable selector as a VALUE child first, then the assigned
        // expression, taken from the assign node's child at index 1.
        linkNodes(node, new GenNode(GenNode.Type.VALUE,
                visitVariableName(assignVarNode.getFirstChild(NodeType.VARIABLE).getImage())));
        return linkNodes(node, assignVarNode.getChild(1).accept(this));
    }

    @Override
    public GenNode visitNot(final Node notNode) {
        GenNode node = new GenNode(GenNode.Type.NOT);
        return linkNodes(node, notNode.getSingleChild().accept(this));
    }

    @Override
    public GenNode visitAddOp(final Node addOpNode) {
        return visitOpExpr(addOpNode, GenNode.Type.ADD, addOpNode.getType());
    }

    /**
     * Only OR and AND map to logical types; any other node type throws IllegalArgumentException
     * with a localized message.
     */
    protected GenNode.Type getLogicalGenType(final NodeType nodeType) {
        switch (nodeType) {
        case OR:
            return GenNode.Type.OR;
        case AND:
            return GenNode.Type.AND;
        default:
            throw new IllegalArgumentException(NLS.bind(Messages.ExprGen_InvalidLogicalType, nodeType));
        }
    }

    @Override
    public GenNode visitLogicalOp(final Node logicalOpNode) {
        return visitOpExpr(logicalOpNode, getLogicalGenType(logicalOpNode.getType()),
                logicalOpNode.getType());
    }

    @Override
    public GenNode visitCompOp(final Node compOpNode) {
        return visitOpExpr(compOpNode, GenNode.Type.COMP, compOpNode.getType());
    }

    @Override
    public GenNode visitMultOp(final Node multOpNode) {
        return visitOpExpr(multOpNode, GenNode.Type.MULT, multOpNode.getType());
    }

    protected GenNode visitOpExpr(final Node opNode, final GenNode.Type genType,
            final NodeType opType) {
        // Every operator node is binary: child 0 is linked first as the left operand, then child 1
        // as the right, and the operator's name is stored on the node.
        GenNode node = new GenNode(genType, Operator.getTdmName(opType));
        // Left
        linkNodes(node, opNode.getChild(0).accept(this));
        return linkNodes(node, opNode.getChild(1).accept(this));
    }

    @Override
    public GenNode visitLiteral(final Node literalNode) {
        Class<?> literalClass = getLiteralClass(literalNode);
        // NULL_LITERAL has no class, so the constant wraps a null value and the literal image is
        // not used.
        if (literalClass == null) {
            return visitConstant(new AvroExprValue(null));
        }
        return visitConstant(new AvroExprValue(literalNode.getImage(), literalClass));
    }

    /**
     * The returned class is passed with the literal's image text to AvroExprValue; an unrecognised
     * literal type throws IllegalArgumentException.
     */
    protected Class<?> getLiteralClass(final Node literalNode) {
        switch (literalNode.getType()) {
        case NULL_LITERAL:
            return null;
        case LONG_LITERAL:
            return Long.class;
        case DOUBLE_LITERAL:
            return Double.class;
        case BOOLEAN_LITERAL:
            return Boolean.class;
        case STRING_LITERAL:
            return String.class;
        case DATE_TIME_LITERAL:
            return OffsetDateTime.class;
        case TIME_LITERAL:
            return LocalTime.class;
        case DATE_LITERAL:
            return LocalDate.class;
        default:
            throw new IllegalArgumentException(
                    NLS.bind(Messages.ExprGen_InvalidLiteralType, literalNode.getType()));
        }
    }

    protected GenNode visitConstant(final AvroExprValue value) {

        StringBuffer buf = new StringBuffer();
        // TypesUtil.populateConstant writes the value's text into buf, and that text becomes the
        // single VALUE child of the CONST node.
        TypesUtil.populateConstant(value, buf);
        GenNode node = new GenNode(GenNode.Type.CONST);
        return linkNodes(node, new GenNode(GenNode.Type.VALUE, buf.toString()));
    }

    @Override
    public GenNode visitAvroLoc(final Node avroLocNode) {
        if (_provider == null) {
            throw new IllegalStateException(Messages.ExprGen_CannotConvertToTDMPath);
        }
        String avroLoc = avroLocNode.getImage();
        String tdmPath = _provider.getTdmPath(avroLoc);
        // A null result means the provider does not know the location, and the error names it. The
        // PATH node that is returned has no children.
        if (tdmPath == null) {
            throw new IllegalArgumentException(NLS.bind(Messages.ExprGen_InvalidAvroLoc, avroLoc));
        }
        return new GenNode(GenNode.Type.PATH, tdmPath);
    }

    @Override
    public GenNode visitVariable(final Node variableNode) {
        GenNode node = new GenNode(GenNode.Type.GET_VAR);
        return linkNodes(node, new GenNode(GenNode.Type.VALUE, visitVariableName(variableNode.getImage())));
    }

    protected String visitVariableName(final String variableName) {
        // Names must start with "$". For "$total", elVarName is "total", which is unescaped only
        // if ExprLangNameUtils reports it as escaped, and the result is "[" + VARIABLENAME + "=" +
        // the double-quoted name + "]".
        if (!variableName.startsWith("$")) {
            throw new IllegalArgumentException(NLS.bind(Messages.ExprGen_InvalidVariable, variableName));
        }
        String elVarName = variableName.substring(1);
        String tdmVarName = ExprLangNameUtils.isEscaped(elVarName)
                ? ExprLangNameUtils.unescape(elVarName) : elVarName;
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        buf.append(VariableNode.VARIABLENAME);
        buf.append("=");
        buf.append(ExpressionUtil.doubleQuote(tdmVarName));
        buf.append("]");
        return buf.toString();
    }

    protected boolean isJavaFunction(final String funcName) {
        // The check is case-insensitive, so a "JAVA:" prefix matches as well.
        return funcName.toLowerCase().startsWith("java:");
    }

    @Override
    public GenNode visitTdmFunction(final Node tdmFuncNode) {
        String functionName = tdmFuncNode.getImage();
        // The function is looked up by its image, and the FUNC_CALL node is labelled with that
        // function's TDM name.
        Functions.Function function = Functions.Function.getFunction(functionName);
        GenNode funcNode = new GenNode(GenNode.Type.FUNC_CALL, function.getTdmName());
        // Functions with a handler attach their own children through handle, which receives this
        // visitor. Other functions get every argument visited in order; with no arguments the bare
        // node is returned.
        if (function.hasHandler()) {
            function.handle(functionName, tdmFuncNode, funcNode, this);
        } else if (tdmFuncNode.hasChildren()) {
            for (int i = 0; i < tdmFuncNode.getChildrenSize(); i++) {
                linkNodes(funcNode, tdmFuncNode.getChild(i).accept(this));
            }
            return funcNode;
        }
        return funcNode;
    }

    @Override
    public GenNode visitJavaFunction(final Node javaFuncNode) {
        String functionName = javaFuncNode.getImage();
        // Java calls are always labelled "Java", and the JAVA entry's handler attaches the name
        // and arguments.
        GenNode funcNode = new GenNode(GenNode.Type.FUNC_CALL, "Java");
        Functions.Function.JAVA.handle(functionName, javaFuncNode, funcNode, this);
        return funcNode;
    }

    protected void visitAndLinkChildren(final Node node, final GenNode genNode) {
        // Children are visited and linked in index order, so the GenNode keeps the source order of
        // statements.
        for (int i = 0; i < node.getChildrenSize(); i++) {
            Node child = node.getChild(i);
            GenNode childGenNode = child.accept(this);
            linkNodes(genNode, childGenNode);
        }
    }
}
