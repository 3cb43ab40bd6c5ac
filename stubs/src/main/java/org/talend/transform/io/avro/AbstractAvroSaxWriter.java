// Stand-in for the maker's IO library (org.talend.transform.io.avro), which can't be had; written from this project's callers.
package org.talend.transform.io.avro;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.generic.GenericData;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.avro.AvroUtils;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.SaxWriterState;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Builds Avro datums of the schema from SAX events, the inverse of {@link AvroSaxReader}: each
 * element named like the schema (its original name), or holding an element named like one of its
 * fields, is one datum, elements above it are passed over; below it elements are matched to fields by original name, repeated elements fill arrays,
 * a choice holds one alternative element, a map holds entry/key/value elements and attributes
 * fill the XML attributes record. Missing optional values are null, missing arrays and maps
 * empty, other missing values take the field default or, with a warning, the type's zero.
 * Subclasses write the datums.
 */
public abstract class AbstractAvroSaxWriter extends SaxWriter {

    private static final int ERROR_NUMBER = 2400;

    private final Schema _schema;

    private final Deque<Frame> _frames = new ArrayDeque<>();

    /** The elements above the record that are open: name and attributes. */
    private final Deque<Object[]> _outside = new ArrayDeque<>();

    private int _skipDepth;

    /** An element being read: the schema of its content and the value built so far. */
    private static final class Frame {

        final String _name;

        final Schema _schema;

        final List<Schema> _wrappers = new ArrayList<>();

        Field _field;

        boolean _append;

        boolean _entry;

        boolean _isKey;

        Object _value;

        StringBuilder _text;

        GenericData.Record _attributes;

        String _key;

        Frame(String name, Schema schema) {
            _name = name;
            _schema = schema;
        }
    }

    protected AbstractAvroSaxWriter(Schema schema) {
        _schema = schema;
    }

    public Schema getSchema() {
        return _schema;
    }

    /** Prepares the output at the start of a document. */
    protected abstract void open() throws IOException;

    /** Writes one finished datum. */
    protected abstract void write(Object datum) throws IOException;

    /** Completes the output at the end of a document. */
    protected abstract void close() throws IOException;

    @Override
    public void startDocument() throws SaxWriterException {
        setState(SaxWriterState.DOCUMENT_BEGIN);
        _frames.clear();
        _outside.clear();
        _skipDepth = 0;
        try {
            open();
        } catch (IOException | AvroRuntimeException e) {
            throw new SaxWriterException(e);
        }
    }

    @Override
    public void endDocument() throws SaxWriterException {
        try {
            close();
        } catch (IOException | AvroRuntimeException e) {
            throw new SaxWriterException(e);
        }
        setState(SaxWriterState.DOCUMENT_END);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SaxWriterException {
        String name = localName == null || localName.isEmpty() ? qName.substring(qName.indexOf(':') + 1) : localName;
        if (_skipDepth > 0) {
            _skipDepth++;
            return;
        }
        Frame parent = _frames.peek();
        Frame frame;
        if (parent == null) {
            if (name.equals(AvroSchemaUtils.getOriginalName(_schema)) || AvroUtils.toAvroName(name).equals(_schema.getName())) {
                frame = newFrame(name, _schema, atts);
            } else if (!_outside.isEmpty() && _schema.getType() == Type.RECORD
                    && AvroSchemaUtils.getFieldByName(_schema, name) != null) {
                // the enclosing element, named otherwise than the schema, is the record
                Object[] record = _outside.pop();
                _frames.push(newFrame((String) record[0], _schema, (Attributes) record[1]));
                setState(SaxWriterState.RECORD);
                startElement(uri, localName, qName, atts);
                return;
            } else {
                _outside.push(new Object[] { name, new AttributesImpl(atts) });
                return;
            }
            setState(SaxWriterState.RECORD);
        } else {
            frame = childFrame(parent, name, atts);
            if (frame == null) {
                warning(ERROR_NUMBER, "Element " + name + " is not part of " + parent._name + " in the Avro schema; not written");
                _skipDepth = 1;
                return;
            }
        }
        _frames.push(frame);
    }

    private Frame childFrame(Frame parent, String name, Attributes atts) {
        Schema s = parent._schema;
        if (parent._entry) {
            if ("key".equals(name)) {
                Frame key = newFrame(name, Schema.create(Type.STRING), atts);
                key._isKey = true;
                return key;
            }
            return "value".equals(name) ? itemFrame(name, s.getValueType(), atts) : null;
        }
        switch (s.getType()) {
        case RECORD:
            Field field = AvroSchemaUtils.getFieldByName(s, name);
            if (field == null) {
                return null;
            }
            Frame frame = itemFrame(name, field.schema(), atts);
            frame._field = field;
            return frame;
        case ARRAY:
            return newFrame(name, s.getElementType(), atts);
        case MAP:
            if (!"entry".equals(name)) {
                return null;
            }
            Frame entry = new Frame(name, s);
            entry._entry = true;
            return entry;
        case UNION:
            for (Schema alternative : s.getTypes()) {
                if (alternative.getType() != Type.NULL && name.equals(AvroSaxReader.getAlternativeName(alternative))) {
                    return newFrame(name, alternative, atts);
                }
            }
            return null;
        default:
            return null;
        }
    }

    /** The frame of an element of a field or map value: one item when the schema is an array. */
    private Frame itemFrame(String name, Schema schema, Attributes atts) {
        Schema s = optionalOf(schema);
        if (s.getType() == Type.ARRAY) {
            Frame frame = newFrame(name, s.getElementType(), atts);
            frame._append = true;
            return frame;
        }
        return newFrame(name, schema, atts);
    }

    private Frame newFrame(String name, Schema schema, Attributes atts) {
        List<Schema> wrappers = new ArrayList<>();
        Schema s = optionalOf(schema);
        while (AvroSchemaUtils.isTypeWrapper(s) || AvroSchemaUtils.isXmlAttributesWrapper(s)) {
            wrappers.add(s);
            s = optionalOf(s.getFields().get(0).schema());
        }
        Frame frame = new Frame(name, s);
        frame._wrappers.addAll(wrappers);
        switch (s.getType()) {
        case RECORD:
            GenericData.Record record = new GenericData.Record(s);
            for (Field f : s.getFields()) {
                Schema attributes = AvroSchemaUtils.getRecord(f.schema());
                if (attributes != null && AvroSchemaUtils.isXmlAttribute(attributes)) {
                    record.put(f.pos(), attributes(attributes, atts));
                }
            }
            frame._value = record;
            break;
        case ARRAY:
            frame._value = new ArrayList<>();
            break;
        case MAP:
            frame._value = new LinkedHashMap<>();
            break;
        case UNION:
            break;
        default:
            frame._text = new StringBuilder();
        }
        for (Schema wrapper : wrappers) {
            if (AvroSchemaUtils.isXmlAttributesWrapper(wrapper)) {
                frame._attributes = attributes(AvroSchemaUtils.getRecord(wrapper.getFields().get(1).schema()), atts);
            }
        }
        return frame;
    }

    private GenericData.Record attributes(Schema schema, Attributes atts) {
        GenericData.Record record = new GenericData.Record(schema);
        for (int i = 0; i < atts.getLength(); i++) {
            String name = atts.getLocalName(i).isEmpty() ? atts.getQName(i) : atts.getLocalName(i);
            Field field = AvroSchemaUtils.getFieldByName(schema, name);
            if (field != null) {
                record.put(field.pos(), fromText(optionalOf(field.schema()), atts.getValue(i), name));
            }
        }
        complete(record);
        return record;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        Frame frame = _frames.peek();
        if (_skipDepth == 0 && frame != null && frame._text != null) {
            frame._text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SaxWriterException {
        if (_skipDepth > 0) {
            _skipDepth--;
            return;
        }
        Frame frame = _frames.poll();
        if (frame == null) {
            _outside.poll();
            return;
        }
        Frame parent = _frames.peek();
        if (frame._isKey) {
            parent._key = frame._text.toString();
            return;
        }
        Object value = frame._entry ? null : value(frame);
        if (parent == null) {
            try {
                write(value);
            } catch (IOException | RuntimeException e) {
                throw new SaxWriterException("The record " + frame._name + " cannot be written: " + e.getMessage(), e);
            }
        } else if (frame._entry) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) parent._value;
            map.put(frame._key == null ? "" : frame._key, frame._value);
        } else if (frame._field != null) {
            GenericData.Record record = (GenericData.Record) parent._value;
            if (frame._append) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) record.get(frame._field.pos());
                if (list == null) {
                    record.put(frame._field.pos(), list = new ArrayList<>());
                }
                list.add(value);
            } else {
                record.put(frame._field.pos(), value);
            }
        } else if (frame._append || parent._schema.getType() == Type.ARRAY) {
            add(parent, value);
        } else {
            parent._value = value;
        }
    }

    @SuppressWarnings("unchecked")
    private static void add(Frame parent, Object value) {
        if (parent._value == null) {
            parent._value = new ArrayList<>();
        }
        ((List<Object>) parent._value).add(value);
    }

    /** The finished value of an element, wrapped in its wrapper records. */
    private Object value(Frame frame) {
        Object value = frame._value;
        if (frame._text != null) {
            value = fromText(frame._schema, frame._text.toString(), frame._name);
        } else if (value instanceof GenericData.Record) {
            complete((GenericData.Record) value);
        }
        for (int i = frame._wrappers.size() - 1; i >= 0; i--) {
            GenericData.Record wrapper = new GenericData.Record(frame._wrappers.get(i));
            wrapper.put(0, value);
            if (AvroSchemaUtils.isXmlAttributesWrapper(wrapper.getSchema())) {
                wrapper.put(1, frame._attributes);
            }
            value = wrapper;
        }
        return value;
    }

    /** Gives each field without value its default (see the class comment). */
    private void complete(GenericData.Record record) {
        for (Field field : record.getSchema().getFields()) {
            if (record.get(field.pos()) != null || acceptsNull(field.schema())) {
                continue;
            }
            Schema s = optionalOf(field.schema());
            Object value;
            if (s.getType() == Type.ARRAY) {
                value = new ArrayList<>();
            } else if (s.getType() == Type.MAP) {
                value = new LinkedHashMap<>();
            } else if (field.hasDefaultValue()) {
                value = GenericData.get().getDefaultValue(field);
            } else {
                value = zero(s);
                warning(ERROR_NUMBER, "No value for " + AvroSchemaUtils.getOriginalName(field) + " in "
                        + AvroSchemaUtils.getOriginalName(record.getSchema())
                        + (value == null ? "" : "; " + value + " written"));
            }
            record.put(field.pos(), value);
        }
    }

    private static boolean acceptsNull(Schema schema) {
        return schema.getType() == Type.NULL
                || schema.getType() == Type.UNION && schema.getTypes().stream().anyMatch(s -> s.getType() == Type.NULL);
    }

    /** The schema of an optional (a union of null and one type) without the null; else itself. */
    private static Schema optionalOf(Schema schema) {
        if (schema.getType() == Type.UNION && AvroSchemaUtils.isOptional(schema) && !AvroSchemaUtils.isChoice(schema)) {
            return schema.getTypes().stream().filter(s -> s.getType() != Type.NULL).findFirst().orElse(schema);
        }
        return schema;
    }

    private static Object zero(Schema s) {
        switch (s.getType()) {
        case STRING: return "";
        case BOOLEAN: return false;
        case INT: return 0;
        case LONG: return 0L;
        case FLOAT: return 0f;
        case DOUBLE: return 0d;
        case BYTES: return ByteBuffer.allocate(0);
        case FIXED: return new GenericData.Fixed(s, new byte[s.getFixedSize()]);
        case ENUM: return new GenericData.EnumSymbol(s, s.getEnumSymbols().get(0));
        default: return null;
        }
    }

    /** The Avro value of the XML text of a primitive, enum or fixed; null (reported) when invalid. */
    private Object fromText(Schema s, String text, String name) {
        String t = text.trim();
        if (s.getType() != Type.STRING && t.isEmpty()) {
            return null;
        }
        try {
            String logicalType = s.getProp("logicalType");
            if (logicalType != null) {
                switch (logicalType) {
                case "date":
                    return (int) LocalDate.from(DateTimeFormatter.ISO_DATE.parse(t)).toEpochDay();
                case "time-millis":
                    return (int) (LocalTime.from(DateTimeFormatter.ISO_TIME.parse(t)).toNanoOfDay() / 1_000_000);
                case "time-micros":
                    return LocalTime.from(DateTimeFormatter.ISO_TIME.parse(t)).toNanoOfDay() / 1_000;
                case "timestamp-millis": case "local-timestamp-millis":
                    return instant(t).toEpochMilli();
                case "timestamp-micros": case "local-timestamp-micros":
                    return ChronoUnit.MICROS.between(Instant.EPOCH, instant(t));
                case "decimal":
                    return decimal(s, new BigDecimal(t));
                default:
                    break;
                }
            }
            switch (s.getType()) {
            case STRING: return text;
            case BOOLEAN: return "true".equals(t) || "1".equals(t);
            case INT: return Integer.valueOf(t);
            case LONG: return Long.valueOf(t);
            case FLOAT: return Float.valueOf(t.replace("INF", "Infinity"));
            case DOUBLE: return Double.valueOf(t.replace("INF", "Infinity"));
            case BYTES: return ByteBuffer.wrap(Base64.getMimeDecoder().decode(t));
            case FIXED: return new GenericData.Fixed(s, Base64.getMimeDecoder().decode(t));
            case ENUM: return new GenericData.EnumSymbol(s, symbol(s, text));
            default: throw new IllegalArgumentException("no text value for type " + s.getType());
            }
        } catch (RuntimeException e) {
            error(ERROR_NUMBER, "Invalid value '" + text + "' of " + name + " (" + s.getType() + "): " + e.getMessage());
            return null;
        }
    }

    private static Instant instant(String text) {
        TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parse(text);
        return t.isSupported(ChronoField.OFFSET_SECONDS) ? OffsetDateTime.from(t).toInstant()
                : LocalDateTime.from(t).toInstant(ZoneOffset.UTC);
    }

    private static Object decimal(Schema s, BigDecimal value) {
        byte[] unscaled = value.setScale(AvroSchemaUtils.getDecimalScale(s), RoundingMode.HALF_UP).unscaledValue().toByteArray();
        if (s.getType() != Type.FIXED) {
            return ByteBuffer.wrap(unscaled);
        }
        byte[] fixed = new byte[s.getFixedSize()];
        if (unscaled.length > fixed.length) {
            throw new IllegalArgumentException("too many digits for " + fixed.length + " bytes");
        }
        Arrays.fill(fixed, 0, fixed.length - unscaled.length, (byte) (unscaled[0] < 0 ? -1 : 0));
        System.arraycopy(unscaled, 0, fixed, fixed.length - unscaled.length, unscaled.length);
        return new GenericData.Fixed(s, fixed);
    }

    /** The Avro symbol of an original symbol (or of an Avro one). */
    private static String symbol(Schema s, String text) {
        String[] symbols = AvroSchemaUtils.getEnumSymbols(s);
        for (String t : new String[] { text, text.trim() }) {
            int i = Arrays.asList(symbols).indexOf(t);
            if (i >= 0 && i < s.getEnumSymbols().size()) {
                return s.getEnumSymbols().get(i);
            }
            if (s.hasEnumSymbol(t)) {
                return t;
            }
        }
        throw new IllegalArgumentException("not a symbol of " + s.getName());
    }
}
