// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.expression.language;

/**
 * Visitor of an expression-language tree; {@link Node#accept} calls the method of the node's kind.
 */
public interface ExprModelVisitor<T> {

    T visitRoot(Node node);

    T visitBlock(Node node);

    T visitIfThenElse(Node node);

    T visitSwitchCases(Node node);

    T visitAssignVariable(Node node);

    T visitNot(Node node);

    T visitAddOp(Node node);

    T visitLogicalOp(Node node);

    T visitCompOp(Node node);

    T visitMultOp(Node node);

    T visitLiteral(Node node);

    T visitAvroLoc(Node node);

    T visitVariable(Node node);

    T visitTdmFunction(Node node);

    T visitJavaFunction(Node node);
}
