package com.valtano.transform.rep.java;

import com.valtano.transform.external.xstream.converters.FieldConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.valtano.transform.external.xstream.converters.SupportsFieldConverter;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.AbstractCollectionConverter;
import com.thoughtworks.xstream.core.TreeUnmarshaller;
import com.thoughtworks.xstream.io.ExtendedHierarchicalStreamWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.ReaderWrapper;
import com.thoughtworks.xstream.io.xml.AbstractPullReader;
import com.thoughtworks.xstream.mapper.Mapper;
import com.valtano.transform.runtime.MapExecutionContextInternal;

import java.util.Iterator;
import java.util.Map;

/**
 * Converts a java.util.Map to XML and back again, using the keyClass and
 * valueClass attributes to determine the classes when unmarshalling.
 */
public class OaklandMapConverter extends AbstractCollectionConverter implements SupportsFieldConverter
{

    public static final String MAP_KEY = "key";

    public static final String MAP_VALUE = "value";

    private MapExecutionContextInternal _ec;

    // Allows additional information to be associated with the output for a map
    private FieldConverter[]   fieldConverter;

    public OaklandMapConverter(Mapper mapper, MapExecutionContextInternal ec) {
        super(mapper);
        _ec = ec;
    }

    public void setFieldConverters(FieldConverter[] fc) {
        fieldConverter = fc;
    }

    public FieldConverter[] getFieldConverters() {
        return fieldConverter;
    }

    public boolean canConvert(Class type) {
        return Map.class.isAssignableFrom(type);
    }

    // XStream's own calls are for the top level, where there is no field name
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        marshal(source, null, writer, context);
    }

    public void marshal(Object source, String fieldName, HierarchicalStreamWriter writer,
        MarshallingContext context) {

        Map map = (Map) source;

        ExtendedHierarchicalStreamWriter extWriter = (ExtendedHierarchicalStreamWriter) writer;

        // Note that the type of the node is </field name><Map class>

        // for the top level, the field name is null, so we create a <map> tag
        // and not an "entry" tag.
        //
        // Sometimes the field is declared as a map, but the value is collection
        // this is checked in the passthrough as an error. In that case, the
        // type will get reset to a collection in the call to startNode
        // (that checks to see if the type is the same as the type added).
        //

        // Information needed for managing the output
        int i = 0;
        int length = 0;
        for (Iterator keys = map.keySet().iterator(); keys.hasNext();) {
            if (keys.next() != null) {
                ++length;
            }
        }
        Class type = source.getClass();
        FieldConverter fc;

        // The type of the map will be used for the "entry" tags in the XML

        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();

            if (entry.getKey() == null) {
                // In this case it is not serilizable, so we skip it
                continue;
            }

            // Note that in this case, we must put out an "entry", to make
            // the parent reader happy that it can move down.
            // Special logic exists in the SaxWriter to make sure that
            // just one Start and End elem gets written if there
            // is only one element in the collection

            if (i > 0) {
                extWriter.startNode(fieldName, type);
            }

            extWriter.startNode(MAP_KEY, entry.getKey().getClass());
            fc = FieldConverter.getAppliableFieldConverter(this, entry.getKey().getClass(), fieldName + MAP_KEY);
            if (fc != null) {
                fc.marshal(entry.getKey(), MAP_KEY, writer, context);
            }
            else {
                // Not using a field converter, just use the same convert method
                // No other items in the path than what's in the parent writer,
                // including the map key
                context.convertAnother(entry.getKey());
            }
            writer.endNode();

            if (entry.getValue() != null) {
                extWriter.startNode(MAP_VALUE, entry.getValue().getClass());
                fc = FieldConverter.getAppliableFieldConverter(this, entry.getValue().getClass(), fieldName
                    + MAP_VALUE);
                if (fc != null) {
                    fc.marshal(entry.getValue(), MAP_VALUE, writer, context);
                }
                else {
                    // Not using a field converter, just use the same convert method
                    // No other items in the path than what's in the parent writer,
                    // including the map key
                    context.convertAnother(entry.getValue());
                }
                writer.endNode();
            }
            else {
                extWriter.startNode(MAP_VALUE, String.class);
                writer.addAttribute("xsi:nil", "true");
                writer.endNode();
            }
            if (i < length - 1) {
                writer.endNode();
            }
            ++i;
        }

    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        Map map = (Map) createCollection(context.getRequiredType());
        populateMap(reader, context, map);
        return map;
    }

    protected void populateMap(HierarchicalStreamReader reader, UnmarshallingContext context, Map map) {

        // The parent class for the map, which may be a super class for
        // the filed to be unmarshalled
        Class enclosingClass = context.getRequiredType();

        Class keyClass = null;
        Class valueClass = null;

        String classString = reader.getAttribute("keyClass");
        if (classString != null) {
            try {
                keyClass = Thread.currentThread().getContextClassLoader().loadClass(classString);
            }
            catch (Exception e) {
                throw new RuntimeException("Unexpected exception creating: " + classString, e);
            }
        }

        classString = reader.getAttribute("valueClass");
        if (classString != null) {
            try {
                valueClass = Thread.currentThread().getContextClassLoader().loadClass(classString);
            }
            catch (Exception e) {
                throw new RuntimeException("Unexpected exception creating: " + classString, e);
            }
        }

        // so we can use the peekNextElement method
        SAXEventRecorderReader pullReader;
        if (reader instanceof ReaderWrapper) {
            pullReader = (SAXEventRecorderReader) ((ReaderWrapper) reader).underlyingReader();
        }
        else {
            pullReader = (SAXEventRecorderReader) reader;
        }

        // The element name now serves dual duty
        // it can be the "entry" marker for the start of each (key, value) pair or
        // it can be the map field name
        // The child can be either a "key" or "value"
        // The problem is knowing if the elemName is key, value or the field name
        // This is determined by looking at the child elements as we are camped on
        // the element name parent.
        // We can use <xsi:nil> to try to indicate this to the user.

        String fieldName = reader.getNodeName();

        if (!reader.hasMoreChildren()) {
            // The map has no entries, just return
            return;
        }

        boolean firstTime = true;
        while (true) {
            if (!firstTime) {
                reader.moveDown();
            }
            firstTime = false;
            // Valid markers for the elemName here are "key" or "value"
            Object key = null;
            String elemName = pullReader.peekNextElementName();
            if (elemName.equals(MAP_KEY)) {
                reader.moveDown();
                FieldConverter fc = FieldConverter.getAppliableFieldConverter(this, enclosingClass, fieldName
                    + MAP_KEY);
                if (fc != null) {
                    key = fc.unmarshal(map, reader, context);
                }
                else {
                    key = context.convertAnother(map, keyClass);
                }
                reader.moveUp();
                elemName = pullReader.peekNextElementName();
            }

            // key can be null, even if the value exists
            // if the key is null, there will be no MAP_KEY elem, so there won't be
            // a value either (see marshalling code)
            // if the key has an XML name space/tag conflict then we can have
            // MAP_KEY != null and get here - this is always converted as a "0"
            // besides, we can't do alot here anyway since our recording mechanism
            // does not deal with this round trip situation.
            Object value = null;
            if (elemName.equals(MAP_VALUE)) {
                reader.moveDown();
                String nil = reader.getAttribute("xsi:nil");
                if (nil == null) {
                    FieldConverter fc = FieldConverter
                        .getAppliableFieldConverter(this, enclosingClass, fieldName + MAP_VALUE);
                    if (fc != null) {
                        value = fc.unmarshal(map, reader, context);
                    }
                    else {
                        value = context.convertAnother(map, valueClass);
                    }
                }
                reader.moveUp();
            }

            if (key != null || value != null) {
                map.put(key, value);
            }

            // Figure out if we are done (if key and value were null we are done)
            if (!fieldName.equals(pullReader.peekNextElementName())) {
                // We don't need to move up (we're against the collection field
                // name) since we don't have an entry tag
                return;
            }

            reader.moveUp();
        }
    }
}
