/*
 * Unchecked exception that StructWriter throws; it wraps a SAXException or carries a message.
 */
package com.valtano.transform.rep;

@SuppressWarnings("serial")
public class StructWriterException extends RuntimeException
{

    public StructWriterException(Throwable arg0)
    {
        super(arg0);
    }

    public StructWriterException(String arg0)
    {
        super(arg0);
    }
}
