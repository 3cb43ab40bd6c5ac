// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.expression.language;

/**
 * A visitor that answers null for every node; subclasses override what they handle.
 */
public class BaseExprModelVisitor<T> implements ExprModelVisitor<T> {

    public T visitRoot(Node node) { return null; }

    public T visitBlock(Node node) { return null; }

    public T visitIfThenElse(Node node) { return null; }

    public T visitSwitchCases(Node node) { return null; }

    public T visitAssignVariable(Node node) { return null; }

    public T visitNot(Node node) { return null; }

    public T visitAddOp(Node node) { return null; }

    public T visitLogicalOp(Node node) { return null; }

    public T visitCompOp(Node node) { return null; }

    public T visitMultOp(Node node) { return null; }

    public T visitLiteral(Node node) { return null; }

    public T visitAvroLoc(Node node) { return null; }

    public T visitVariable(Node node) { return null; }

    public T visitTdmFunction(Node node) { return null; }

    public T visitJavaFunction(Node node) { return null; }
}
