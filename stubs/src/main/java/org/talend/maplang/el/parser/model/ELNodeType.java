// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.el.parser.model;

import java.util.function.BiFunction;

/**
 * Kinds of EL nodes, each with the token it prints as (null when it prints its image) and the
 * visitor method it is dispatched to.
 */
public enum ELNodeType {
    NULL_LITERAL(null, ExprModelVisitor::visitLiteral),
    BOOLEAN_LITERAL(null, ExprModelVisitor::visitLiteral),
    INTEGER_LITERAL(null, ExprModelVisitor::visitLiteral),
    LONG_LITERAL(null, ExprModelVisitor::visitLiteral),
    FLOAT_LITERAL(null, ExprModelVisitor::visitLiteral),
    DOUBLE_LITERAL(null, ExprModelVisitor::visitLiteral),
    DECIMAL_LITERAL(null, ExprModelVisitor::visitLiteral),
    STRING_LITERAL(null, ExprModelVisitor::visitLiteral),
    BYTES_LITERAL(null, ExprModelVisitor::visitLiteral),
    HPATH(null, ExprModelVisitor::visitHPath),
    VARIABLE(null, ExprModelVisitor::visitVariable),
    FUNCTION_CALL(null, ExprModelVisitor::visitFunctionCall),
    OR("||", ExprModelVisitor::visitLogicalOp),
    AND("&&", ExprModelVisitor::visitLogicalOp),
    EQUAL("=", ExprModelVisitor::visitCompOp),
    NOT_EQUAL("!=", ExprModelVisitor::visitCompOp),
    LOWER_THAN("<", ExprModelVisitor::visitCompOp),
    LOWER_OR_EQUAL("<=", ExprModelVisitor::visitCompOp),
    GREATER_THAN(">", ExprModelVisitor::visitCompOp),
    GREATER_OR_EQUAL(">=", ExprModelVisitor::visitCompOp),
    PLUS("+", ExprModelVisitor::visitAddOp),
    MINUS("-", ExprModelVisitor::visitAddOp),
    MULTIPLY("*", ExprModelVisitor::visitMultOp),
    DIVIDE("/", ExprModelVisitor::visitMultOp),
    MODULO("%", ExprModelVisitor::visitMultOp),
    NOT("!", ExprModelVisitor::visitNot),
    IF_THEN_ELSE("if", ExprModelVisitor::visitIfThenElse),
    SWITCH("switch", ExprModelVisitor::visitSwitchCases),
    /** CASE and DEFAULT only occur under a SWITCH. */
    CASE("case", ExprModelVisitor::visitSwitchCases),
    DEFAULT("default", ExprModelVisitor::visitSwitchCases),
    EXPR_BLOCK(null, ExprModelVisitor::visitBlock);

    private final String _token;

    private final BiFunction<ExprModelVisitor<?>, ELNode, ?> _visit;

    ELNodeType(String token, BiFunction<ExprModelVisitor<?>, ELNode, ?> visit) {
        _token = token;
        _visit = visit;
    }

    String token() {
        return _token;
    }

    boolean isBinary() {
        return ordinal() >= OR.ordinal() && ordinal() <= MODULO.ordinal();
    }

    @SuppressWarnings("unchecked")
    <T> T visit(ExprModelVisitor<T> visitor, ELNode node) {
        return (T) _visit.apply(visitor, node);
    }

    /** The type whose token is s, or null. */
    public static ELNodeType ofToken(String s) {
        for (ELNodeType t : values()) {
            if (s.equals(t._token)) {
                return t;
            }
        }
        return null;
    }
}
