package com.valtano.base;

/**
 * Thrown through a SAX pipeline to stop it because the work was canceled.
 */
public class SAXCanceledException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public SAXCanceledException()
    {
        super("Canceled"); //$NON-NLS-1$
    }
}
