/*
 * A base class for functions called from compiled queries, with helpers for the string form of
 * values: intValue writes integers with a leading space and toInt reads them back, while booleans
 * map to trueV or falseV. add() binds a function to a context and registers it under a name,
 * creating the context's FunctionTable on first use. The function() helpers wrap a function in the
 * iterator that applies it.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

public abstract class Function {

    public static final String trueV = "true";

    public static final String falseV = "";

    public XqpRuntimeContext _context;

    /**
     * null reads as 0 and one leading space is skipped, so the " 42" made by intValue(42) parses
     * back to 42.
     */
    public static final int toInt(String x) {
        return (x == null) ? 0 : ((x.substring(0, 1).equals(" ")) ? Integer
                .parseInt(x.substring(1)) : Integer.parseInt(x));
    }

    public static final String boolValue(boolean b) {
        return (b ? trueV : falseV);
    }

    public static final String intValue(int n) {
        return " " + String.valueOf(n);
    }

    public static final void add(XqpRuntimeContext context, String fnc,
            Function f) {
        f._context = context;
        if (context._functions == null) {
            context._functions = new FunctionTable(context);
        }
        context._functions.insert(fnc, f);
    }

    // Utility functions to be used in subclasses

    Iterator function(short stream, short kicker, short left, short right,
            Iterator input) {
        // A negative kicker selects BinaryOpr; otherwise a BinaryOperation is tied to the kicker
        // stream.
        if (kicker < 0) {
            return new BinaryOpr(stream, left, right, this, input);
        } else {
            return new BinaryOperation(stream, left, right, kicker, this, input);
        }
    }

    Iterator function(short stream, short operand, Iterator input) {
        return new UnaryOperation(stream, operand, this, input);
    }

    /**
     * An internal function used to implement XQuery functions
     *
     * @param args args for the function
     */
    String internal(String[] args) {
        return "";
    }
}
