// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.expression.language.interpreter;

/** Functions of the expression language that the generators treat apart, by their names in the text. */
public enum SpecialFunction {
    GET("get"),
    GET_ELEM_PROP("getElemProp"),
    LOOP_INDEX("loopIndex");

    private final String _label;

    SpecialFunction(String label) {
        _label = label;
    }

    public String label() {
        return _label;
    }
}
