// Stand-in for the maker's Avro schema utilities (org.talend.transform.avro), which can't be had; written from this project's callers.
package org.talend.transform.avro;

import java.nio.charset.StandardCharsets;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;

/**
 * Avro names for structure names, and Avro values for default values given as text.
 */
public final class AvroUtils {

    private AvroUtils() {
    }

    /**
     * The Avro name of an element name: its local part (after any prefix), with each character
     * Avro does not allow replaced by '_', and '_' put first when it starts with a digit.
     */
    public static String toAvroName(String name) {
        return name == null ? null : toSymbolName(name.substring(name.lastIndexOf(':') + 1));
    }

    /** The name of the Avro type of an element: its Avro name, capitalized, without namespace. */
    public static String toAvroTypeName(String name, String namespace) {
        String n = namespace != null && !namespace.isEmpty() && name.startsWith(namespace + ".")
                ? name.substring(namespace.length() + 1) : name;
        String avroName = toAvroName(n);
        return avroName.isEmpty() ? avroName : Character.toUpperCase(avroName.charAt(0)) + avroName.substring(1);
    }

    /** An Avro enum symbol (same rules as a name) for a value. */
    public static String toSymbolName(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 1);
        for (char c : value.toCharArray()) {
            sb.append(c < 128 && (Character.isLetterOrDigit(c) || c == '_') ? c : '_');
        }
        if (sb.length() == 0 || Character.isDigit(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }

    /**
     * Whether a text default can be given to a field of the schema: a primitive or enum, or a
     * union whose first branch is one (Avro checks a union default against its first branch).
     */
    public static boolean isSupportedDefaultValue(Schema schema) {
        switch (schema.getType()) {
        case UNION:
            return isSupportedDefaultValue(schema.getTypes().get(0));
        case BYTES:
            return !"decimal".equals(schema.getProp("logicalType"));
        case STRING: case ENUM: case BOOLEAN: case INT: case LONG: case FLOAT: case DOUBLE:
            return true;
        default:
            return false;
        }
    }

    /**
     * The default value for the schema (see isSupportedDefaultValue) of a text.
     *
     * @throws AvroRuntimeException when the text is no value of the type
     */
    public static Object toAvroValue(Schema schema, String value) {
        try {
            switch (schema.getType()) {
            case UNION: return toAvroValue(schema.getTypes().get(0), value);
            case STRING: return value;
            case ENUM: return toSymbolName(value);
            case BOOLEAN: return Boolean.valueOf(value.trim());
            case INT: return Integer.valueOf(value.trim());
            case LONG: return Long.valueOf(value.trim());
            case FLOAT: return Float.valueOf(value.trim());
            case DOUBLE: return Double.valueOf(value.trim());
            case BYTES: return value.getBytes(StandardCharsets.ISO_8859_1);
            default: throw new AvroRuntimeException("No default value for type " + schema.getType());
            }
        } catch (NumberFormatException e) {
            throw new AvroRuntimeException("Invalid " + schema.getType() + " value: " + value, e);
        }
    }
}
