package com.valtano.base.xquery;

import org.xml.sax.ContentHandler;

/**
 * Where an adaptor keeps the parsed input of a query: the input is parsed into its content
 * handler.
 */
public interface RuntimeAdaptorStorage
{
    ContentHandler getContentHandler();
}
