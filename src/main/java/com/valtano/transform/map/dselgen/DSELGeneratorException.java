package com.valtano.transform.map.dselgen;

/**
 * An expression that can't be written in DSEL.
 */
public class DSELGeneratorException extends RuntimeException {

    /** With a message already resolved. */
    public DSELGeneratorException(final String message) {
        super(message);
    }

    /** With the message msgId of this package's bundle. */
    public DSELGeneratorException(final String msgId, final Object... args) {
        super(Messages.getMessage(msgId, args));
    }
}
