/*
 * Unchecked exception whose message is looked up by message id through Messages; the constructor
 * that takes an expression appends the text of the expression's enclosing map element as the last
 * message argument.
 */
package com.valtano.transform.map.dsqlgen;

import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprUtils;

public class DSQLGeneratorException extends RuntimeException {
    public DSQLGeneratorException(final String msgId, final ExprNode expr,
            final Object... args) {
        super(Messages.getMessage(msgId, getArgs(expr, args)));
    }

    public DSQLGeneratorException(final String msgId, final Object... args) {
        super(Messages.getMessage(msgId, args));
    }

    private static Object[] getArgs(final ExprNode expr, final Object... argsIn) {
        // A null argument array yields one slot holding only the element text; two arguments yield
        // three slots, with the element in slot 2.
        final Object args[] = new Object[argsIn == null ? 1 : argsIn.length + 1];
        if (argsIn != null) {
            System.arraycopy(argsIn, 0, args, 0, argsIn.length);
        }
        args[args.length - 1] = ExprUtils.getEnclosingMapElem(expr).toString();
        return args;
    }
}
