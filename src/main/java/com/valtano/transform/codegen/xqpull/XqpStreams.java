package com.valtano.transform.codegen.xqpull;

/**
 * A code generation node that produces its result on a stream of the pull engine.
 */
public interface XqpStreams
{
    /**
     * The number of the output stream, allocated while generating.
     */
    public short getStream();
}
