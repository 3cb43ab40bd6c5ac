// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.expression.language;

import java.util.function.BiFunction;

/**
 * Kinds of expression-language nodes with the visitor method each is dispatched to. CONDITION, THEN,
 * ELSE and DEFAULT wrap one expression and dispatch to it; CASE holds a choice and its expression.
 */
public enum NodeType {
    ROOT(ExprModelVisitor::visitRoot),
    BLOCK(ExprModelVisitor::visitBlock),
    IF_THEN_ELSE(ExprModelVisitor::visitIfThenElse),
    SWITCH(ExprModelVisitor::visitSwitchCases),
    CONDITION(null),
    THEN(null),
    ELSE(null),
    CASE(null),
    DEFAULT(null),
    VARIABLE(ExprModelVisitor::visitVariable),
    NOT(ExprModelVisitor::visitNot),
    OR(ExprModelVisitor::visitLogicalOp),
    AND(ExprModelVisitor::visitLogicalOp),
    EQUAL(ExprModelVisitor::visitCompOp),
    NOT_EQUAL(ExprModelVisitor::visitCompOp),
    LOWER_THAN(ExprModelVisitor::visitCompOp),
    LOWER_OR_EQUAL(ExprModelVisitor::visitCompOp),
    GREATER_THAN(ExprModelVisitor::visitCompOp),
    GREATER_OR_EQUAL(ExprModelVisitor::visitCompOp),
    PLUS(ExprModelVisitor::visitAddOp),
    MINUS(ExprModelVisitor::visitAddOp),
    MULTIPLY(ExprModelVisitor::visitMultOp),
    DIVIDE(ExprModelVisitor::visitMultOp),
    MODULO(ExprModelVisitor::visitMultOp),
    NULL_LITERAL(ExprModelVisitor::visitLiteral),
    BOOLEAN_LITERAL(ExprModelVisitor::visitLiteral),
    LONG_LITERAL(ExprModelVisitor::visitLiteral),
    DOUBLE_LITERAL(ExprModelVisitor::visitLiteral),
    STRING_LITERAL(ExprModelVisitor::visitLiteral),
    DATE_LITERAL(ExprModelVisitor::visitLiteral),
    TIME_LITERAL(ExprModelVisitor::visitLiteral),
    DATE_TIME_LITERAL(ExprModelVisitor::visitLiteral),
    AVRO_LOC(ExprModelVisitor::visitAvroLoc),
    TDM_FUNCTION(ExprModelVisitor::visitTdmFunction),
    JAVA_FUNCTION(ExprModelVisitor::visitJavaFunction);

    private final BiFunction<ExprModelVisitor<?>, Node, ?> _visit;

    NodeType(BiFunction<ExprModelVisitor<?>, Node, ?> visit) {
        _visit = visit;
    }

    @SuppressWarnings("unchecked")
    <T> T visit(ExprModelVisitor<T> visitor, Node node) {
        return _visit == null ? node.getSingleChild().accept(visitor) : (T) _visit.apply(visitor, node);
    }
}
