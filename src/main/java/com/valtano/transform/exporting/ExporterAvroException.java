/*
 * Unchecked exception for Avro schema export failures. The constructors that take a node build
 * their message with Messages.getSchemaBuildError from the node's name, its identifying path and a
 * detail text, so that each message points at the failing element.
 */
package com.valtano.transform.exporting;

import com.valtano.transform.runtime.RuntimeElemNode;

/**
 * Exception thrown by (@see avro schema exporting).
 */
public class ExporterAvroException extends RuntimeException
{

    public ExporterAvroException(final String msg)
    {
        super(msg);
    }

    public ExporterAvroException(final RuntimeElemNode tdmNode, final String msg)
    {
        super(buildMessage(tdmNode, msg));
    }

    /**
     * The cause's own message becomes the detail text, and the cause is also chained for its stack
     * trace.
     */
    public ExporterAvroException(final RuntimeElemNode tdmNode, final Throwable e)
    {
        super(buildMessage(tdmNode, e), e);
    }

    /**
     * tdmNode must not be null, since its getters are called before super runs.
     */
    private static String buildMessage(final RuntimeElemNode tdmNode, final Throwable e)
    {
        return Messages.getSchemaBuildError(
                tdmNode.getName(),
                tdmNode.getIdentifyingPath(),
                e.getMessage());
    }

    private static String buildMessage(final RuntimeElemNode tdmNode, final String msg)
    {
        return Messages.getSchemaBuildError(
                tdmNode.getName(),
                tdmNode.getIdentifyingPath(),
                msg);
    }

}
