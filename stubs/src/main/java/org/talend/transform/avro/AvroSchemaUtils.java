// Stand-in for the maker's Avro schema utilities (org.talend.transform.avro), which can't be had; written from this project's callers.
package org.talend.transform.avro;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.SchemaBuilder;
import org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty;
import org.xml.sax.InputSource;

/**
 * Reading and writing the structure information that the exporters put on Avro schemas: custom
 * "talend.*" properties, the wrapper records (__TypeWrapper_n around a choice, with its union as
 * field "type"; __XmlAttributesWrapper_n around an element with attributes), optional values as
 * unions with null, choices as unions of several non-null alternatives.
 */
public final class AvroSchemaUtils {

    public static final String ORIGINAL_NAME = "talend.original.name";

    public static final String ORIGINAL_DESCRIPTION = "talend.original.description";

    public static final String STORE_PATH = "talend.store.path";

    public static final String ROW_ELEMENT = "talend.row.element";

    public static final String XML_ATTRIBUTES = "talend.xml.attributes";

    public static final String FIELD_NULLABLE = "talend.field.nullable";

    public static final String EXPR_OPERAND = "talend.expr.operand";

    public static final String DATA_TYPE = "talend.data.type";

    public static final String DATA_FORMAT = "talend.data.format";

    public static final String DECIMAL_PRECISION = "talend.decimal.precision";

    public static final String DECIMAL_SCALE = "talend.decimal.scale";

    public static final String TYPE_WRAPPER_PREFIX = "__TypeWrapper_";

    public static final String XML_ATTRIBUTES_WRAPPER_PREFIX = "__XmlAttributesWrapper_";

    /** The field holding the union in a type wrapper. */
    public static final String TYPE_WRAPPER_FIELD = "type";

    public static final String ENUM_SEPARATOR = "|";

    private static final String LOGICAL_TYPE = "logicalType";

    private AvroSchemaUtils() {
    }

    // ---- properties

    /** Adds a property to a builder; a null value adds nothing. */
    public static void addProp(SchemaBuilder.PropBuilder<?> builder, String name, String value) {
        if (value != null) {
            builder.prop(name, value);
        }
    }

    /** Sets a property of a built schema, unless it already has one of that name. */
    public static void setObjectCustomProp(Schema schema, String name, String value) {
        if (value != null && schema.getObjectProp(name) == null) {
            schema.addProp(name, value);
        }
    }

    public static String getOriginalNameProp(Schema schema) {
        return schema.getProp(ORIGINAL_NAME);
    }

    /** The name of the element a schema or field stands for: the original name, else its own. */
    public static String getOriginalName(JsonProperties props) {
        String name = props.getProp(ORIGINAL_NAME);
        if (name != null) {
            return name;
        }
        return props instanceof Field ? ((Field) props).name() : ((Schema) props).getName();
    }

    public static void setOriginalName(Schema schema, String originalName) {
        setObjectCustomProp(schema, ORIGINAL_NAME, originalName);
    }

    public static String getOriginalDescription(Schema schema) {
        return schema.getProp(ORIGINAL_DESCRIPTION);
    }

    public static void setOriginalDescription(Schema schema, String description) {
        setObjectCustomProp(schema, ORIGINAL_DESCRIPTION, description);
    }

    public static String getOriginalDataFormat(Schema schema) {
        return schema.getProp(DATA_FORMAT);
    }

    public static String getStorePath(Schema schema) {
        return schema.getProp(STORE_PATH);
    }

    /** The structure name: the last step of the store path, else the original name. */
    public static String getStructureName(Schema schema) {
        String storePath = getStorePath(schema);
        return storePath == null ? getOriginalName(schema) : storePath.substring(storePath.lastIndexOf('/') + 1);
    }

    /** The namespace of a named schema; null for other schemas. */
    public static String getNamespace(Schema schema) {
        switch (schema.getType()) {
        case RECORD: case ENUM: case FIXED:
            return schema.getNamespace();
        default:
            return null;
        }
    }

    public static boolean isRow(Schema schema) {
        return isTrue(schema, ROW_ELEMENT);
    }

    public static boolean isXmlAttribute(Schema schema) {
        return isTrue(schema, XML_ATTRIBUTES);
    }

    public static boolean isExpressionOperandLocation(JsonProperties props) {
        return isTrue(props, EXPR_OPERAND);
    }

    public static boolean hasExpressionProperty(Schema schema, ExpressionProperty property) {
        return getExpressionProperty(schema, property) != null;
    }

    public static String getExpressionProperty(Schema schema, ExpressionProperty property) {
        return schema.getProp(property.getExprPropKey());
    }

    public static boolean hasNullableProperty(Field field) {
        return field.getProp(FIELD_NULLABLE) != null;
    }

    public static boolean getNullable(Field field) {
        return isTrue(field, FIELD_NULLABLE);
    }

    public static Object defaultVal(Field field) {
        return field.defaultVal();
    }

    /** Whether a default value (see defaultVal) is the JSON null. */
    public static boolean isNull(Object value) {
        return value == JsonProperties.NULL_VALUE;
    }

    private static boolean isTrue(JsonProperties props, String name) {
        return Boolean.parseBoolean(props.getProp(name));
    }

    // ---- enums: the custom symbols and notes are '|' separated, one entry per symbol

    /** The original symbols, else the Avro ones. */
    public static String[] getEnumSymbols(Schema schema) {
        String[] symbols = getEnumProp(schema, "talend.enum.symbols");
        return symbols != null ? symbols : schema.getEnumSymbols().toArray(new String[0]);
    }

    public static String[] getEnumLabels(Schema schema) {
        return getEnumProp(schema, "talend.enum.labels");
    }

    public static String[] getEnumPurposes(Schema schema) {
        return getEnumProp(schema, "talend.enum.note.purposes");
    }

    public static String[] getEnumComments(Schema schema) {
        return getEnumProp(schema, "talend.enum.note.comments");
    }

    public static String[] getEnumSemantics(Schema schema) {
        return getEnumProp(schema, "talend.enum.note.semantics");
    }

    public static String[] getEnumUserNotes(Schema schema) {
        return getEnumProp(schema, "talend.enum.note.users");
    }

    public static String[] getEnumExamples(Schema schema) {
        return getEnumProp(schema, "talend.enum.note.examples");
    }

    private static String[] getEnumProp(Schema schema, String name) {
        String value = schema.getProp(name);
        return value == null ? null : value.split("\\|", -1);
    }

    // ---- decimals: the decimal logical type has "precision" and "scale", other decimals custom props

    public static boolean isLogicalTypeDecimal(Schema schema) {
        return "decimal".equals(schema.getProp(LOGICAL_TYPE));
    }

    public static boolean isDecimal(Schema schema) {
        return isLogicalTypeDecimal(schema) || "decimal".equals(schema.getProp(DATA_TYPE));
    }

    public static void setLogicalTypeDecimalPrecision(Schema schema, int precision) {
        schema.addProp("precision", precision);
    }

    public static void setLogicalTypeDecimalScale(Schema schema, int scale) {
        schema.addProp("scale", scale);
    }

    public static void setCustomDecimalPrecision(Schema schema, int precision) {
        setObjectCustomProp(schema, DECIMAL_PRECISION, Integer.toString(precision));
    }

    public static void setCustomDecimalScale(Schema schema, int scale) {
        setObjectCustomProp(schema, DECIMAL_SCALE, Integer.toString(scale));
    }

    /** The precision of a decimal; 0 when it has none. */
    public static int getDecimalPrecision(Schema schema) {
        return getIntProp(schema, "precision", DECIMAL_PRECISION);
    }

    /** The scale of a decimal; 0 when it has none. */
    public static int getDecimalScale(Schema schema) {
        return getIntProp(schema, "scale", DECIMAL_SCALE);
    }

    private static int getIntProp(Schema schema, String logicalName, String customName) {
        Object value = schema.getObjectProp(logicalName);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String custom = schema.getProp(customName);
        return custom == null ? 0 : Integer.parseInt(custom.trim());
    }

    // ---- shapes

    /** A union with null among its alternatives. */
    public static boolean isOptional(Schema schema) {
        return schema.getType() == Type.UNION && schema.getTypes().stream().anyMatch(s -> s.getType() == Type.NULL);
    }

    /** A union of more than one non-null alternative. */
    public static boolean isChoice(Schema schema) {
        return schema.getType() == Type.UNION && nonNull(schema).size() > 1;
    }

    public static boolean isArray(Schema schema) {
        return schema.getType() == Type.ARRAY;
    }

    /** Whether the schema is of the type, or, when optional is allowed, the optional of one. */
    public static boolean isArray(Schema schema, boolean allowOptional) {
        return unwrapOptional(schema, allowOptional).getType() == Type.ARRAY;
    }

    public static boolean isArrayOrOptionalArray(Schema schema) {
        return isArray(schema, true);
    }

    public static boolean isRecord(Schema schema, boolean allowOptional) {
        return unwrapOptional(schema, allowOptional).getType() == Type.RECORD;
    }

    public static boolean isMap(Schema schema, boolean allowOptional) {
        return unwrapOptional(schema, allowOptional).getType() == Type.MAP;
    }

    /** Whether the schema is of the type, or, with inAlternatives, has an alternative of it. */
    public static boolean hasType(Schema schema, Type type, boolean inAlternatives) {
        return schema.getType() == type || inAlternatives && schema.getType() == Type.UNION
                && schema.getTypes().stream().anyMatch(s -> s.getType() == type);
    }

    /** The number of record alternatives of a union (0 or 1 for another schema). */
    public static int getNumberOfRecord(Schema schema) {
        if (schema.getType() != Type.UNION) {
            return schema.getType() == Type.RECORD ? 1 : 0;
        }
        return (int) schema.getTypes().stream().filter(s -> s.getType() == Type.RECORD).count();
    }

    public static Schema getAlternativeByIndex(Schema schema, int index) {
        return schema.getTypes().get(index);
    }

    /** The record of a record or of a union (its first record alternative); null if none. */
    public static Schema getRecord(Schema schema) {
        if (schema.getType() == Type.UNION) {
            return schema.getTypes().stream().filter(s -> s.getType() == Type.RECORD).findFirst().orElse(null);
        }
        return schema.getType() == Type.RECORD ? schema : null;
    }

    public static Schema getSchemaOfArrayElement(Schema schema) {
        return unwrapOptional(schema, true).getElementType();
    }

    public static Schema getSchemaOfMapValue(Schema schema) {
        return unwrapOptional(schema, true).getValueType();
    }

    public static boolean isTypeWrapper(Schema schema) {
        return schema.getType() == Type.RECORD && schema.getName().startsWith(TYPE_WRAPPER_PREFIX)
                && schema.getFields().size() == 1 && schema.getField(TYPE_WRAPPER_FIELD) != null;
    }

    public static boolean isXmlAttributesWrapper(Schema schema) {
        return schema.getType() == Type.RECORD && schema.getName().startsWith(XML_ATTRIBUTES_WRAPPER_PREFIX);
    }

    /** The wrapped schema of a type wrapper; any other schema itself. */
    public static Schema unwrapSchema(Schema schema) {
        return isTypeWrapper(schema) ? schema.getField(TYPE_WRAPPER_FIELD).schema() : schema;
    }

    /**
     * The row record of a structure: the schema itself or the first record below it (through
     * fields, arrays, maps and alternatives) marked as row element; the schema when there is none.
     */
    public static Schema getRow(Schema schema) {
        Schema row = findRow(schema, new HashSet<>());
        return row == null ? schema : row;
    }

    private static Schema findRow(Schema schema, Set<Schema> seen) {
        if (!seen.add(schema)) {
            return null;
        }
        switch (schema.getType()) {
        case RECORD:
            if (isRow(schema)) {
                return schema;
            }
            for (Field field : schema.getFields()) {
                Schema row = findRow(field.schema(), seen);
                if (row != null) {
                    return row;
                }
            }
            return null;
        case ARRAY:
            return findRow(schema.getElementType(), seen);
        case MAP:
            return findRow(schema.getValueType(), seen);
        case UNION:
            for (Schema alternative : schema.getTypes()) {
                Schema row = findRow(alternative, seen);
                if (row != null) {
                    return row;
                }
            }
            return null;
        default:
            return null;
        }
    }

    private static List<Schema> nonNull(Schema union) {
        return union.getTypes().stream().filter(s -> s.getType() != Type.NULL).toList();
    }

    private static Schema unwrapOptional(Schema schema, boolean allowOptional) {
        if (allowOptional && schema.getType() == Type.UNION) {
            List<Schema> types = nonNull(schema);
            if (types.size() == 1 && types.size() < schema.getTypes().size()) {
                return types.get(0);
            }
        }
        return schema;
    }

    // ---- fields and names

    /** The field of the name, else the first field whose original name it is. */
    public static Field getFieldByName(Schema record, String name) {
        Field field = record.getField(name);
        if (field == null) {
            field = record.getFields().stream().filter(f -> isFieldName(name, f)).findFirst().orElse(null);
        }
        return field;
    }

    public static boolean hasField(Schema record, String name) {
        return getFieldByName(record, name) != null;
    }

    /** Whether the field stands for the element of the name (compared without its prefix). */
    public static boolean isFieldName(String name, Field field) {
        String original = getOriginalName(field);
        return name.equals(original) || name.substring(name.lastIndexOf(':') + 1).equals(original);
    }

    /**
     * A field name for an element that is not yet in the record's names (which it is added to):
     * its Avro name, with "_2", "_3"... for the following elements of the same name.
     */
    public static String uniqueFieldName(List<String> fieldNames, String name) {
        String base = AvroUtils.toAvroName(name);
        String fieldName = base;
        for (int i = 2; fieldNames.contains(fieldName); i++) {
            fieldName = base + "_" + i;
        }
        fieldNames.add(fieldName);
        return fieldName;
    }

    /** A type name not yet given in a namespace, counted in counters: Name, Name1, Name2... */
    public static String uniqueTypeName(Map<String, Integer> counters, String name) {
        Integer count = counters.get(name);
        counters.put(name, count == null ? 0 : count + 1);
        return count == null ? name : name + (count + 1);
    }

    /** The Avro type of a JSON number (INT, LONG, FLOAT or DOUBLE). */
    public static Type getPrimitiveType(String value) {
        try {
            long l = Long.parseLong(value);
            return l == (int) l ? Type.INT : Type.LONG;
        } catch (NumberFormatException e) {
            double d = Double.parseDouble(value);
            return (double) (float) d == d ? Type.FLOAT : Type.DOUBLE;
        }
    }

    // ---- parsing

    public static Schema parseSchema(File file) throws IOException {
        return parseSchema(file, new Schema.Parser());
    }

    /** Parses with the given parser, which then knows the named types of the file. */
    public static Schema parseSchema(File file, Schema.Parser parser) throws IOException {
        return parser.parse(file);
    }

    /** Parses the byte stream, else the character stream, else the system id; null if none. */
    public static Schema parseSchema(InputSource source) throws IOException {
        Schema.Parser parser = new Schema.Parser();
        if (source.getByteStream() != null) {
            return parser.parse(source.getByteStream());
        }
        if (source.getCharacterStream() != null) {
            StringWriter sw = new StringWriter();
            try (Reader r = source.getCharacterStream()) {
                r.transferTo(sw);
            }
            return parser.parse(sw.toString());
        }
        return source.getSystemId() == null ? null : parser.parse(new URL(source.getSystemId()).openStream());
    }
}
