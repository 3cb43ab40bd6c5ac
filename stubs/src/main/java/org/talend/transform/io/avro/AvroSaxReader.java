// Stand-in for the maker's IO library (org.talend.transform.io.avro), which can't be had; written from this project's callers.
package org.talend.transform.io.avro;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

import javax.xml.transform.Source;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.message.BinaryMessageDecoder;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.SaxReaderException;
import org.talend.transform.io.utils.ReaderInputStream;
import org.talend.transform.io.utils.SourceUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads Avro data as SAX events along the schema: an Avro container file (or a sequence of
 * single-object encoded messages), raw binary datums without schema, or the record(s) of an
 * {@link ObjectSource}. Each datum is one record element; a record field is an element named by
 * its original name, an array item repeats the element, the chosen alternative of a choice is a
 * child element named after the alternative, a map is entry/key/value elements, null values are
 * left out and the fields of an XML attributes record become attributes. Values are written as
 * XML text (dates and times in ISO form, bytes in base64).
 */
public class AvroSaxReader extends AbstractSaxReader implements Locator {

    private static final byte[] CONTAINER_MAGIC = { 'O', 'b', 'j', 1 };

    private final Schema _schema;

    private boolean _streamSourceHasSchema = true;

    private int _skip;

    private String _systemId;

    private Attributes _nextAttributes;

    public AvroSaxReader(Schema schema) {
        _schema = schema;
    }

    public Schema getSchema() {
        return _schema;
    }

    /** False for raw input: binary datums of the schema, one after the other, without header. */
    public void setStreamSourceHasSchema(boolean streamSourceHasSchema) {
        _streamSourceHasSchema = streamSourceHasSchema;
    }

    /** The number of bytes skipped at the start of a stream. */
    public void setSkip(int skip) {
        _skip = skip;
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        _systemId = input.getSystemId();
        getContentHandler().setDocumentLocator(this);
        startDocument();
        if (input instanceof ObjectSource) {
            parseObject(((ObjectSource) input).getObject());
        } else {
            InputSource is = SourceUtils.sourceToInputSource(input);
            InputStream in = is.getByteStream() != null ? is.getByteStream()
                    : is.getCharacterStream() != null ? new ReaderInputStream(is.getCharacterStream())
                    : new URL(is.getSystemId()).openStream();
            try {
                parseStream(in);
            } finally {
                in.close();
            }
        }
        endDocument();
    }

    private void parseObject(Object object) throws IOException, SAXException {
        if (object instanceof byte[]) {
            parseStream(new ByteArrayInputStream((byte[]) object));
        } else if (object instanceof InputStream) {
            parseStream((InputStream) object);
        } else if (object instanceof Iterable && !(object instanceof GenericContainer)) {
            for (Object datum : (Iterable<?>) object) {
                parseRecord(datum);
            }
        } else if (object != null) {
            parseRecord(object);
        }
    }

    private void parseStream(InputStream stream) throws IOException, SAXException {
        InputStream in = new BufferedInputStream(stream);
        in.skipNBytes(_skip);
        try {
            if (!_streamSourceHasSchema) {
                GenericDatumReader<Object> reader = new GenericDatumReader<>(_schema);
                BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(in, null);
                while (!decoder.isEnd()) {
                    parseRecord(reader.read(null, decoder));
                }
                return;
            }
            in.mark(4);
            byte[] head = in.readNBytes(4);
            in.reset();
            if (Arrays.equals(head, CONTAINER_MAGIC)) {
                try (DataFileStream<Object> file = new DataFileStream<>(in, new GenericDatumReader<>(null, _schema))) {
                    for (Object datum : file) {
                        parseRecord(datum);
                    }
                }
            } else if (head.length >= 2 && head[0] == (byte) 0xC3 && head[1] == 1) {
                BinaryMessageDecoder<Object> decoder = new BinaryMessageDecoder<>(GenericData.get(), _schema);
                while (true) {
                    in.mark(1);
                    if (in.read() < 0) {
                        break;
                    }
                    in.reset();
                    parseRecord(decoder.decode(in));
                }
            } else if (head.length > 0) {
                throw readError("The input is neither an Avro container file nor an Avro single-object message");
            }
        } catch (AvroRuntimeException e) {
            throw readError(e.getMessage());
        }
    }

    private SaxReaderException readError(String message) {
        return new SaxReaderException(2402, message, getRecordElementName(), -1, -1, -1);
    }

    private void parseRecord(Object datum) throws IOException, SAXException {
        String name = getRecordElementName();
        parseValue(name != null ? name : AvroSchemaUtils.getOriginalName(_schema), _schema, datum);
    }

    /** Emits the elements of a value of the schema under the element name. */
    protected void parseValue(String name, Schema schema, Object datum) throws IOException, SAXException {
        switch (schema.getType()) {
        case UNION:
            Schema branch = schema.getTypes().get(GenericData.get().resolveUnion(schema, datum));
            if (branch.getType() == Type.NULL) {
                return;
            }
            if (AvroSchemaUtils.isChoice(schema)) {
                startElement(name);
                parseValue(getAlternativeName(branch), branch, datum);
                endElement(name);
            } else {
                parseValue(name, branch, datum);
            }
            break;
        case ARRAY:
            Schema items = schema.getElementType();
            for (Object item : (Collection<?>) datum) {
                if (items.getType() == Type.ARRAY) {
                    startElement(name);
                    parseValue(name, items, item);
                    endElement(name);
                } else {
                    parseValue(name, items, item);
                }
            }
            break;
        case MAP:
            startElement(name);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) datum).entrySet()) {
                startElement("entry");
                parsePrimitive("key", Schema.create(Type.STRING), entry.getKey());
                parseValue("value", schema.getValueType(), entry.getValue());
                endElement("entry");
            }
            endElement(name);
            break;
        case RECORD:
            parseRecord(name, schema, (IndexedRecord) datum);
            break;
        case NULL:
            break;
        default:
            parsePrimitive(name, schema, datum);
        }
    }

    private void parseRecord(String name, Schema schema, IndexedRecord record) throws IOException, SAXException {
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            parseValue(name, AvroSchemaUtils.unwrapSchema(schema), get(record, schema.getFields().get(0)));
            return;
        }
        AttributesImpl atts = new AttributesImpl();
        if (AvroSchemaUtils.isXmlAttributesWrapper(schema)) {
            addAttributes(atts, schema.getFields().get(1).schema(), get(record, schema.getFields().get(1)));
            Object value = get(record, schema.getFields().get(0));
            _nextAttributes = atts;
            if (value == null) {
                startElement(name);
                endElement(name);
            } else {
                parseValue(name, schema.getFields().get(0).schema(), value);
            }
            _nextAttributes = null;
            return;
        }
        for (Field field : schema.getFields()) {
            if (isAttributes(field.schema())) {
                addAttributes(atts, field.schema(), get(record, field));
            }
        }
        _nextAttributes = atts;
        startElement(name);
        for (Field field : schema.getFields()) {
            Object value = get(record, field);
            if (value != null && !isAttributes(field.schema())) {
                parseValue(AvroSchemaUtils.getOriginalName(field), field.schema(), value);
            }
        }
        endElement(name);
    }

    private static boolean isAttributes(Schema schema) {
        Schema record = AvroSchemaUtils.getRecord(schema);
        return record != null && AvroSchemaUtils.isXmlAttribute(record);
    }

    private void addAttributes(AttributesImpl atts, Schema schema, Object datum) {
        if (datum instanceof IndexedRecord) {
            IndexedRecord record = (IndexedRecord) datum;
            for (Field field : AvroSchemaUtils.getRecord(schema).getFields()) {
                Object value = get(record, field);
                if (value != null) {
                    Schema s = field.schema();
                    if (s.getType() == Type.UNION) {
                        s = s.getTypes().get(GenericData.get().resolveUnion(s, value));
                    }
                    String attName = AvroSchemaUtils.getOriginalName(field);
                    atts.addAttribute("", attName, attName, "CDATA", toText(s, value));
                }
            }
        }
    }

    /** The value of the field in a record, which may be of another schema with that field. */
    private static Object get(IndexedRecord record, Field field) {
        Field own = record.getSchema() == null ? null : record.getSchema().getField(field.name());
        return own == null ? null : record.get(own.pos());
    }

    /** The element name of a chosen alternative: its original name, else its type name. */
    protected static String getAlternativeName(Schema alternative) {
        if (AvroSchemaUtils.getOriginalNameProp(alternative) == null && AvroSchemaUtils.isTypeWrapper(alternative)) {
            return getAlternativeName(AvroSchemaUtils.unwrapSchema(alternative));
        }
        return AvroSchemaUtils.getOriginalName(alternative);
    }

    /** Emits one element holding the text of a primitive, enum or fixed value. */
    public void parsePrimitive(String name, Schema schema, Object datum) throws IOException, SAXException {
        startElement(name);
        characters(name, toText(schema, datum));
        endElement(name);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        Attributes a = _nextAttributes != null ? _nextAttributes : atts;
        _nextAttributes = null;
        super.startElement(uri, localName, qName, a);
    }

    /** The XML text of a value of a primitive, enum or fixed schema. */
    static String toText(Schema schema, Object datum) {
        String logicalType = schema.getProp("logicalType");
        if (logicalType != null && datum instanceof Number) {
            long n = ((Number) datum).longValue();
            switch (logicalType) {
            case "date":
                return LocalDate.ofEpochDay(n).toString();
            case "time-millis":
                return DateTimeFormatter.ISO_LOCAL_TIME.format(LocalTime.ofNanoOfDay(n * 1_000_000));
            case "time-micros":
                return DateTimeFormatter.ISO_LOCAL_TIME.format(LocalTime.ofNanoOfDay(n * 1_000));
            case "timestamp-millis":
                return Instant.ofEpochMilli(n).toString();
            case "timestamp-micros":
                return Instant.EPOCH.plus(n, ChronoUnit.MICROS).toString();
            case "local-timestamp-millis":
                return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(n), ZoneOffset.UTC));
            case "local-timestamp-micros":
                return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(
                        LocalDateTime.ofInstant(Instant.EPOCH.plus(n, ChronoUnit.MICROS), ZoneOffset.UTC));
            default:
                break;
            }
        }
        byte[] bytes = datum instanceof ByteBuffer ? bytes((ByteBuffer) datum)
                : datum instanceof GenericFixed ? ((GenericFixed) datum).bytes() : null;
        if (bytes != null) {
            return "decimal".equals(logicalType)
                    ? new BigDecimal(new BigInteger(bytes), AvroSchemaUtils.getDecimalScale(schema)).toPlainString()
                    : Base64.getEncoder().encodeToString(bytes);
        }
        if (schema.getType() == Type.ENUM) {
            String symbol = datum.toString();
            String[] symbols = AvroSchemaUtils.getEnumSymbols(schema);
            int i = schema.hasEnumSymbol(symbol) ? schema.getEnumOrdinal(symbol) : -1;
            return i >= 0 && i < symbols.length ? symbols[i] : symbol;
        }
        if (datum instanceof Double || datum instanceof Float) {
            double d = ((Number) datum).doubleValue();
            if (Double.isInfinite(d)) {
                return d > 0 ? "INF" : "-INF";
            }
        }
        return String.valueOf(datum);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        ByteBuffer b = buffer.duplicate();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    }

    @Override
    public String getPublicId() {
        return null;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }

    @Override
    public int getLineNumber() {
        return -1;
    }

    @Override
    public int getColumnNumber() {
        return -1;
    }
}
