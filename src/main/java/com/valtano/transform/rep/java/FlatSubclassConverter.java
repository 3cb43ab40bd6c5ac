package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.core.TreeMarshaller;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.valtano.transform.rep.Messages;

import org.eclipse.osgi.util.NLS;

/**
 * The converter for JavaChoice elements on JavaClass or JavaInterface elements. The
 * class is taken from the "class" attribute of the enclosing element.
 */
public class FlatSubclassConverter extends ChoiceConverter
{

    /**
     * Marshal a choice
     */
    @Override
    public void marshal(
        Object source,
        String fieldName,
        HierarchicalStreamWriter writer,
        MarshallingContext _context) {

        // Note that in this case we are writing the fieldNaME

        if (((TreeMarshaller) _context).get("suppress-field") == null) {
            String className = source.getClass().getName();

            writer.startNode(fieldName);
            writer.addAttribute("class", className);
            _context.convertAnother(source);
            writer.endNode();
        }
        else {
            _context.convertAnother(source);
            _context.put("suppress-field", null);
        }
    }

    /**
     * Top level already started
     */
    @Override
    public Object unmarshal(Object parent, HierarchicalStreamReader _reader, UnmarshallingContext _context) {

        Object value = null;

        // Get the class we're going to use

        String className = ((SAXEventRecorderReader) _reader).getParentAttribute("class");

        Class cls;

        try {
            if (className == null) {
                throw new CannotResolveClassException(NLS.bind(Messages.ChoiceConverter_0, "class"));
            }
            cls = Thread.currentThread().getContextClassLoader().loadClass(className);
            value = _context.convertAnother(parent, cls);
        }
        catch (Throwable e) {
            if (e instanceof CannotResolveClassException) {
                throw (CannotResolveClassException) e;
            }
            CannotResolveClassException crc = new CannotResolveClassException(className, e);
            throw crc;
        }

        // We do not move up, this is a flat choice

        return value;
    }
}
