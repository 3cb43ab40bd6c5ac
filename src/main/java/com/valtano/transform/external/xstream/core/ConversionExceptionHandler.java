package com.valtano.transform.external.xstream.core;

import com.valtano.transform.external.xstream.converters.ConversionException;

/**
 * Receives the conversion errors that don't end an unmarshalling; context is the execution
 * context the XStream was made for.
 */
public interface ConversionExceptionHandler
{
    void handle(Object context, ConversionException ce);
}
