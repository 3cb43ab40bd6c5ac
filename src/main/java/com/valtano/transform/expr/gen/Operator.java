/*
 * Maps each expression-language operator node type to the function name used in generated TDM
 * text, and looks that mapping up again from a node type. Lookups scan the constants in
 * declaration order and return null for a node type that has no constant, such as one outside
 * these thirteen.
 */
package com.valtano.transform.expr.gen;

import org.talend.transform.expression.language.NodeType;

public enum Operator {

    MULTIPLY(NodeType.MULTIPLY, "Multiply"),
    DIVIDE(NodeType.DIVIDE, "Divide"),
    MOD(NodeType.MODULO, "Modulo"),
    AND(NodeType.AND, "And"),
    PLUS(NodeType.PLUS, "Add"),
    MINUS(NodeType.MINUS, "Subtract"),
    OR(NodeType.OR, "Or"),
    EQUAL(NodeType.EQUAL, "Equal"),
    NOT_EQUAL(NodeType.NOT_EQUAL, "NotEqual"),
    LT(NodeType.LOWER_THAN, "Lesser"),
    LE(NodeType.LOWER_OR_EQUAL, "LesserOrEqual"),
    GT(NodeType.GREATER_THAN, "Greater"),
    GE(NodeType.GREATER_OR_EQUAL, "GreaterOrEqual");

    private NodeType opType;
    private String tdmName;

    Operator(NodeType opType, String tdmName) {
        this.opType = opType;
        this.tdmName = tdmName;
    }

    public NodeType getOpType() {
        return opType;
    }

    public String getTdmName() {
        return tdmName;
    }

    /**
     * Linear scan over values(). No two constants share a NodeType, so the first match is the only
     * one. For example, MODULO yields MOD, whose TDM name is "Modulo".
     */
    public static Operator getOperator(NodeType opType) {
        for (Operator op : values()) {
            if (op.getOpType() == opType) {
                return op;
            }
        }
        return null;
    }

    /**
     * Returns null when opType has no constant, so callers must check the result before appending
     * it.
     */
    public static String getTdmName(NodeType opType) {
        Operator op = getOperator(opType);
        if (op != null) {
            return op.getTdmName();
        }
        return null;
    }
}
