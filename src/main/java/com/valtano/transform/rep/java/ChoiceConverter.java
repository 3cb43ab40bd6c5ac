package com.valtano.transform.rep.java;

import com.valtano.transform.external.xstream.converters.FieldConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.core.TreeMarshaller;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.valtano.transform.rep.Messages;
import com.valtano.util.Util;

import org.eclipse.osgi.util.NLS;

/**
 * The converter for JavaChoice elements.
 */
public class ChoiceConverter extends FieldConverter
{

    // Marshal a choice

    @Override
    public void marshal(Object source, String fieldName, HierarchicalStreamWriter writer, MarshallingContext context) {

        String className = source.getClass().getName();

        // If this handles a field element, then write the field name
        // (we do this here because if we're handled by the field converter,
        // the indication to write the node is available here)

        boolean fieldStarted = false;

        if (((TreeMarshaller) context).get("suppress-field") == null) {

            fieldStarted = true;
            writer.startNode(fieldName);
        }
        else {
            context.put("suppress-field", null);
        }

        writer.startNode(JavaRepNode.getShortClassName(className));
        writer.addAttribute("class", className);
        context.convertAnother(source);
        writer.endNode();

        // If this is from a field, then we should finish the field element
        if (fieldStarted) {
            writer.endNode();
        }
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

        Util.impossible();
        return null;
    }

    @Override
    public Object unmarshal(Object parent, HierarchicalStreamReader reader, UnmarshallingContext context) {

        if (!reader.hasMoreChildren()) {
            return null;
        }

        Object value = null;
        reader.moveDown();

        // Get the class we're going to use

        String className = ((OaklandAbstractPullReader) reader).getAttribute("class");

        Class cls;

        try {
            if (className == null) {
                throw new CannotResolveClassException(NLS.bind(Messages.ChoiceConverter_0, "class"));
            }
            cls = Thread.currentThread().getContextClassLoader().loadClass(className);
            value = context.convertAnother(parent, cls);
        }
        catch (Throwable e) {
            if (e instanceof CannotResolveClassException) {
                throw (CannotResolveClassException) e;
            }
            CannotResolveClassException crc = new CannotResolveClassException(className, e);
            throw crc;
        }

        reader.moveUp();
        return value;
    }

    public Object fromString(String str) {

        Util.impossible();
        return null;
    }

    public String toString(Object obj) {

        Util.impossible();
        return null;
    }
}
