/*
 * Fills a runtime context's function table: building an instance adds one new function object
 * under each fixed name through Function.add, and the instance keeps no state of its own.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

public final class InternalFunctions {
  public InternalFunctions(XqpRuntimeContext context) {
    Function.add(context, "contains", new contains_fnc());

    // Operators are registered under word names such as "plus", "eq" and "and", not under symbols.
    Function.add(context, "plus", new plus_fnc());
    Function.add(context, "minus", new minus_fnc());
    Function.add(context, "times", new times_fnc());
    Function.add(context, "div", new div_fnc());
    Function.add(context, "neg", new neg_fnc());
    Function.add(context, "eq", new eq_fnc());
    Function.add(context, "neq", new neq_fnc());
    Function.add(context, "lt", new lt_fnc());
    Function.add(context, "gt", new gt_fnc());
    Function.add(context, "leq", new leq_fnc());
    Function.add(context, "geq", new geq_fnc());
    Function.add(context, "and", new and_fnc());
    Function.add(context, "or", new or_fnc());

    Function.add(context, "not", new not_fnc());
  }
}
