// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.expression.language;

/** Thrown when an expression can't be parsed. */
public class ExprLangException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExprLangException(String message, Throwable cause) {
        super(message, cause);
    }
}
