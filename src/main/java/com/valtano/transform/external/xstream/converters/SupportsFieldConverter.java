package com.valtano.transform.external.xstream.converters;

/**
 * A converter that hands some of its fields (named by path) to field converters.
 */
public interface SupportsFieldConverter
{
    FieldConverter[] getFieldConverters();
}
