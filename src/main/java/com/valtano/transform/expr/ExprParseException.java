/*
 * An exception for expression parse failures that can carry extra context: a position in the
 * expression text, the text itself, the holder node and a flag marking an invalid element
 * reference. Each piece is set after construction through its setter, and getMessage and toString
 * add whichever pieces are present to the base message.
 */
package com.valtano.transform.expr;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExprParseException extends Exception {

    private static final Logger _log = LoggerFactory.getLogger(ExprParseException.class);

    /**
     * Where in the expression text the problem is.
     */
    protected int _position = -1;

    // The actual text of the expression
    protected String _exprText;

    // And maybe, the actual expression holder itself
    protected ExprHolderNode _exprHolder;

    /**
     * Defaults to false until setInvalidElemRef is called.
     */
    private boolean _invalidElemRef;

    public ExprParseException(String message) {
        super(message);
    }

    /**
     * Delegates to the one-argument constructor first, then replaces the default position of -1.
     */
    public ExprParseException(String message, int position) {
        this(message);
        setPosition(position);
    }

    public void setPosition(int position) {
        _position = position;
    }

    public int getPosition() {
        return _position;
    }

    public String getExprText() {
        return _exprText;
    }

    public void setExprText(String exprText) {
        _exprText = exprText;
    }

    public ExprHolderNode getExprHolder() {
        return _exprHolder;
    }

    public void setExprHolder(ExprHolderNode exprHolder) {
        _exprHolder = exprHolder;
    }

    public boolean isInvalidElemRef() {
        return _invalidElemRef;
    }

    public void setInvalidElemRef(boolean invalidElemRef) {
        _invalidElemRef = invalidElemRef;
    }

    /**
     * Retrieves detail message.
     *
     * @return detail message
     */
    @Override
    public String getMessage() {
        // With no expression text, this returns only the base message; otherwise the text is added
        // through a localized pattern.
        return super.getMessage()
                + (getExprText() != null ? NLS.bind(Messages.ExprParseException_Expression,
                                                getExprText())
                        : "");
    }

    @Override
    public String toString() {
        // Uses getMessage, then adds the holder's identifying path and the raw text when each is
        // non-null.
        return getMessage()
                + (getExprHolder() != null ? " exprHolder: "
                        + getExprHolder().getIdentifyingPath()
                        : "") + (getExprText() != null ? " text: " + getExprText() : "");
    }

}
