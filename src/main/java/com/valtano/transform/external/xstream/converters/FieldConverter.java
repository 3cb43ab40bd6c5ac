package com.valtano.transform.external.xstream.converters;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converts the value of one field (named by its path, e.g. "itemskey" for the keys of the map
 * field "items") in place of the converter of the value's class.
 */
public abstract class FieldConverter
{
    private String _fieldPath;

    private Class  _type;

    /** Applies this converter to the field path, for values of the type (any type when null). */
    public void setField(String fieldPath, Class type)
    {
        _fieldPath = fieldPath;
        _type = type;
    }

    public abstract void marshal(Object source, String fieldName, HierarchicalStreamWriter writer,
        MarshallingContext context);

    /** Reads the value of the field of parent; the reader is on the field's element. */
    public abstract Object unmarshal(Object parent, HierarchicalStreamReader reader, UnmarshallingContext context);

    /** The field converter of the converter that applies to the field path and type; null if none. */
    public static FieldConverter getAppliableFieldConverter(SupportsFieldConverter converter, Class type,
        String fieldPath)
    {
        FieldConverter[] fcs = converter.getFieldConverters();
        if (fcs != null) {
            for (FieldConverter fc : fcs) {
                if (fc._fieldPath != null && fc._fieldPath.equals(fieldPath)
                    && (fc._type == null || type != null && fc._type.isAssignableFrom(type))) {
                    return fc;
                }
            }
        }
        return null;
    }
}
