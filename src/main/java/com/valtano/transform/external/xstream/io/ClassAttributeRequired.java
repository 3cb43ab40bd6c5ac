package com.valtano.transform.external.xstream.io;

/**
 * Marks a reader whose elements name the class of their value in a "class" attribute.
 */
public interface ClassAttributeRequired
{
}
