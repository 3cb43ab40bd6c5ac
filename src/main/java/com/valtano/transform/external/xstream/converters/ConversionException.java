package com.valtano.transform.external.xstream.converters;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An XStream conversion error whose entries can also hold objects (such as the element stack of
 * the reader) and can be removed once reported.
 */
public class ConversionException extends com.thoughtworks.xstream.converters.ConversionException
{
    /** Made on first use: the XStream constructor already adds entries. */
    private Map<String, Object> _entries;

    /** Takes over the message, cause and entries of an XStream conversion error. */
    public ConversionException(com.thoughtworks.xstream.converters.ConversionException ex)
    {
        super(ex.getShortMessage(), ex.getCause() != null ? ex.getCause() : ex);
        entries().clear();
        for (Iterator it = ex.keys(); it.hasNext();) {
            String key = (String)it.next();
            entries().put(key, ex.get(key));
        }
    }

    private Map<String, Object> entries()
    {
        if (_entries == null) {
            _entries = new LinkedHashMap<String, Object>();
        }
        return _entries;
    }

    @Override
    public String get(String name)
    {
        Object value = entries().get(name);
        return value instanceof String ? (String)value : null;
    }

    public Object getObject(String name)
    {
        return entries().get(name);
    }

    @Override
    public void add(String name, String information)
    {
        addObject(name, information);
    }

    /** Adds an entry; a name already used gets a number, as XStream does. */
    public void addObject(String name, Object value)
    {
        String key = name;
        for (int i = 1; entries().containsKey(key); i++) {
            key = name + "[" + i + "]";
        }
        entries().put(key, value);
    }

    @Override
    public void set(String name, String information)
    {
        entries().put(name, information);
    }

    public void remove(String name)
    {
        entries().remove(name);
    }

    @Override
    public Iterator keys()
    {
        return entries().keySet().iterator();
    }

    @Override
    public String getMessage()
    {
        StringBuilder sb = new StringBuilder(String.valueOf(getShortMessage()));
        for (Map.Entry<String, Object> e : entries().entrySet()) {
            sb.append('\n').append(e.getKey()).append(": ").append(e.getValue());
        }
        return sb.toString();
    }
}
