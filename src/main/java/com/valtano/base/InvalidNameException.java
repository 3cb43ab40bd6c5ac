package com.valtano.base;

/**
 * A name that can't be given to a node; the reason is a number the refusing code defines.
 */
public class InvalidNameException extends RuntimeException
{
    protected int _reason;

    public InvalidNameException(String message, int reason)
    {
        super(message);
        _reason = reason;
    }

    public int getReason()
    {
        return _reason;
    }
}
