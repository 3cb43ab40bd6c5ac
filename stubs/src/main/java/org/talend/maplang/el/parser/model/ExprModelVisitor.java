// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.el.parser.model;

/**
 * Visitor of an EL tree; {@link ELNode#accept} calls the method of the node's kind.
 */
public interface ExprModelVisitor<T> {

    T visitRoot(ELNode node);

    T visitBlock(ELNode node);

    T visitLiteral(ELNode node);

    T visitAddOp(ELNode node);

    T visitMultOp(ELNode node);

    T visitAssignment(ELNode node);

    T visitVariable(ELNode node);

    T visitHPath(ELNode node);

    T visitFunctionCall(ELNode node);

    T visitCompOp(ELNode node);

    T visitLogicalOp(ELNode node);

    T visitNot(ELNode node);

    T visitIfThenElse(ELNode node);

    T visitSwitchCases(ELNode node);

    T visitArray(ELNode node);

    T visitExternal(ELNode node);
}
