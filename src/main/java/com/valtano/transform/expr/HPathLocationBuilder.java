/*
 * Builds dotted location paths on a stack: each start call pushes the full path so far, made from
 * the current top plus the new segment, and the matching end call pops it, so calls must be paired
 * and nested. startRoot pushes its name without prefixing; for startRoot("r"), startField("a"),
 * startAlternative(1) the top is "r.a.@1". get and toString return the top and throw
 * EmptyStackException on an empty builder.
 */
package com.valtano.transform.expr;

import java.util.Stack;

import org.talend.transform.dsql.map.model.DSQLMapModelUtils;

public class HPathLocationBuilder extends Stack<String> {
    private static final long serialVersionUID = 1L;

    public HPathLocationBuilder startRoot(String rootName) {
        push(escape(rootName));
        return this;
    }

    public HPathLocationBuilder endRoot() {
        pop();
        return this;
    }

    public HPathLocationBuilder startField(String fieldName) {
        String name = escape(fieldName);
        push(isEmpty() ? name : peek() + "." + name);
        return this;
    }

    public HPathLocationBuilder endField() {
        pop();
        return this;
    }

    public HPathLocationBuilder startAlternative(int alternativeIndex) {
        String alt = "@" + alternativeIndex;
        push(isEmpty() ? alt : peek() + "." + alt);
        return this;
    }

    public HPathLocationBuilder endAlternative() {
        pop();
        return this;
    }

    public String get() {
        return peek();
    }

    @Override
    public String toString() {
        return get();
    }

    private String escape(String s) {
        // Names that need backticks are wrapped in them before being joined, so embedded dots do
        // not split the path.
        if (DSQLMapModelUtils.requiresBackticks(s)) {
            return new StringBuilder().insert(0, "`").append(s).append("`").toString();
        }
        return s;
    }
}
