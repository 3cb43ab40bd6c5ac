package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.converters.DataHolder;
import com.thoughtworks.xstream.core.ReferenceByIdMarshallingStrategy;
import com.thoughtworks.xstream.core.TreeMarshaller;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.security.AnyTypePermission;
import com.valtano.transform.external.xstream.converters.ConversionException;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.JavaRepRuntimeImpl;

import java.io.Writer;
import java.util.List;

/**
 * The XStream set-up of the Java object representation: which elements need a converter of their
 * own, the XStream that turns objects into the representation's events and back, and the XML form
 * of objects shown in test runs.
 */
public final class JavaRepNode
{
    private JavaRepNode() {
    }

    /**
     * Adds the element to the list when it needs a converter of its own: a choice (the class of
     * the value is chosen at run time) or the root of a flat subclass, which needs a parent.
     */
    public static void buildSpecialHandlingList(List list, RuntimeElemNode elem, ExecutionStatusInternal status) {
        if (elem.isJavaFlatSubclassRoot() && elem.getParentBaseNode() == null) {
            StatusItemInternal si = status.addItem(4, 1302);
            si.setText(Messages.JavaRepNode_NoParentElement);
            si.addNode(elem);
        }
        else if (elem.isChoice() || elem.isJavaFlatSubclassRoot()) {
            list.add(elem);
        }
    }

    /**
     * An XStream (references by id, each object written in full unless it contains itself) whose
     * conversion errors carry the reader's element stack. The events come from the map's own
     * output, so any type may be read. Maps and collections use XStream's own converters.
     */
    public static XStream createXStream(int elementsAre, ClassLoader classLoader, List specialHandling,
        JavaRepRuntimeImpl handler, MapExecutionContextInternal ec) {
        XStream xs = new XStream(new XppDriver(new XmlFriendlyReplacer("_", "_"))) {
            @Override
            public Object unmarshal(HierarchicalStreamReader reader, Object root, DataHolder dataHolder) {
                try {
                    return super.unmarshal(reader, root, dataHolder);
                }
                catch (ConversionException ex) {
                    throw ex;
                }
                catch (com.thoughtworks.xstream.converters.ConversionException ex) {
                    ConversionException ce = new ConversionException(ex);
                    reader.appendErrors(ce);
                    throw ce;
                }
            }
        };
        xs.addPermission(AnyTypePermission.ANY);
        xs.setMarshallingStrategy(new ReferenceByIdMarshallingStrategy() {
            @Override
            protected TreeMarshaller createMarshallingContext(HierarchicalStreamWriter writer,
                ConverterLookup converterLookup, Mapper mapper) {
                return new ReferenceByIdCopyMarshaller(writer, converterLookup, mapper);
            }
        });
        if (classLoader != null) {
            xs.setClassLoader(classLoader);
        }
        return xs;
    }

    /** The class name without its package, e.g. "Outer$Inner" for "com.x.Outer$Inner". */
    public static String getShortClassName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /** Writes the object as XStream XML (references by id), indented when pretty. */
    public static void objectToStream(Object obj, Writer writer, boolean pretty) {
        XStream xs = new XStream(new XppDriver());
        xs.setMode(XStream.ID_REFERENCES);
        xs.marshal(obj, pretty ? new PrettyPrintWriter(writer) : new CompactWriter(writer));
    }
}
