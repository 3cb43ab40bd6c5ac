package com.valtano.base;

import java.io.Serializable;

/**
 * A paste, drop or other tree edit that can't be done. The reason is a number given by the code
 * that refuses; showUser tells whether the user should see the message.
 */
public class PasteException extends RuntimeException
{
    protected int _reason;

    protected BaseNode _node;

    protected boolean _showUser = true;

    protected boolean _silentlyOmitPaste;

    /** A message, or the exception that is the cause */
    public PasteException(Serializable messageOrCause)
    {
        super(messageOrCause instanceof Throwable ? ((Throwable)messageOrCause).getMessage() : String.valueOf(messageOrCause),
           messageOrCause instanceof Throwable ? (Throwable)messageOrCause : null);
    }

    /** A message with the exception that is the cause, or a reason number with a message */
    public PasteException(Object first, Object second)
    {
        super(first instanceof Integer ? String.valueOf(second) : String.valueOf(first),
           second instanceof Throwable ? (Throwable)second : null);
        if (first instanceof Integer)
            _reason = (Integer)first;
        if (second instanceof Boolean)
            _showUser = (Boolean)second;
    }

    public PasteException(int reason, BaseNode node, String message)
    {
        super(message);
        _reason = reason;
        _node = node;
    }

    public int getReason()
    {
        return _reason;
    }

    public BaseNode getNode()
    {
        return _node;
    }

    public boolean isShowUser()
    {
        return _showUser;
    }

    public void setShowUser(boolean showUser)
    {
        _showUser = showUser;
    }

    public boolean isSilentlyOmitPaste()
    {
        return _silentlyOmitPaste;
    }

    public void setSilentlyOmitPaste(boolean omit)
    {
        _silentlyOmitPaste = omit;
    }
}
