// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

import java.math.BigDecimal;
import java.sql.Types;

import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;

/**
 * The data types of structure elements and expressions. A type is a code below 100 (1 boolean,
 * 2 string, 3 binary, 4 QName, 5 character, 10-16 integers, 20 float, 21 double, 22 decimal,
 * 23 duration, 30 dateTime, 31 date, 32 time), a category of types from 100 up, and may carry
 * the sequence bit 0x10000000.
 */
public class CommonTypes {

    public static final int SEQUENCE = 0x10000000;

    /** Pairs of category name and category code. */
    public static Object[] TYPE_CATEGORIES_ENUM = new Object[] { "Integer", 100, "Numeric", 101,
        "Floating Point", 102, "Date/Time", 103, "Any Simple Type", 104, "Any Type", 105 };

    /** Pairs of XML Schema type name and type code; a numeric category casts to its widest type. */
    public static Object[] XSD_TYPES = new Object[] { "boolean", 1, "string", 2, "base64Binary", 3,
        "QName", 4, "string", 5, "byte", 10, "short", 11, "int", 12, "long", 13, "unsignedByte", 14,
        "unsignedShort", 15, "unsignedInt", 16, "float", 20, "double", 21, "decimal", 22,
        "duration", 23, "dateTime", 30, "date", 31, "time", 32, "integer", 100, "decimal", 101,
        "double", 102 };

    /** The type without the sequence bit. */
    public static int simpleType(int type) {
        return type & ~SEQUENCE;
    }

    /** Whether type (or category) belongs to category (or is that type). */
    public static boolean isCategory(int category, int type) {
        int t = simpleType(type);
        if (category == t || category == 105) {
            return true;
        }
        switch (category) {
        case 100: return t >= 10 && t <= 16;
        case 101: return t >= 10 && t <= 16 || t >= 20 && t <= 22 || t == 100 || t == 102;
        case 102: return t == 20 || t == 21;
        case 103: return t >= 30 && t <= 32;
        case 104: return t < 105 && (type & SEQUENCE) == 0;
        default: return false;
        }
    }

    public static boolean isDateType(int type) {
        return isCategory(103, type);
    }

    /** Whether a value of type from can be given where type to is wanted. */
    public static boolean isCompatible(int from, int to) {
        int f = simpleType(from);
        int t = simpleType(to);
        if (f == t || f == 0 || t == 0 || f == 2 || t == 2 || isCategory(t, f) || isCategory(f, t)) {
            return true;
        }
        return isCategory(101, f) && isCategory(101, t);
    }

    /** Whether values of the two types can be compared without converting a date. */
    public static boolean isComparable(int type1, int type2) {
        int t1 = simpleType(type1);
        int t2 = simpleType(type2);
        if (isDateType(t1) || isDateType(t2)) {
            return t1 == t2 || t1 >= 104 || t2 >= 104;
        }
        return isCompatible(t1, t2);
    }

    /** Whether either side is a QName, which is then compared as a string. */
    public static boolean hasCastableQName(int type1, int type2) {
        return simpleType(type1) == 4 || simpleType(type2) == 4;
    }

    /** Whether a literal of the type is written between quotes. */
    public static boolean requiresQuotes(int type) {
        return !isCategory(101, type) && simpleType(type) != 1;
    }

    /** The literal written when a value of the type is missing. */
    public static String getDefaultValue(int type) {
        switch (simpleType(type)) {
        case 1: return "false()";
        case 23: return "PT0S";
        case 30: return "1970-01-01T00:00:00";
        case 31: return "1970-01-01";
        case 32: return "00:00:00";
        default: return isCategory(101, type) ? "0" : "";
        }
    }

    /** The smallest integer type holding numbers of that many decimal digits. */
    public static int decimalDigitsToIntType(int digits) {
        return digits <= 2 ? 10 : digits <= 4 ? 11 : digits <= 9 ? 12 : digits <= 18 ? 13 : 22;
    }

    /** The type of a data type stored by version 13 and older files, where types were bits. */
    public static int getTypeFromOldType(long oldType) {
        for (int i = 0; i < 64; i++) {
            if (oldType == 1L << i) {
                return OLD_TYPES[i];
            }
        }
        return 0;
    }

    private static final int[] OLD_TYPES = { 0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 15, 16, 20, 21, 22,
        23, 31, 32, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /** The XML Schema name of the type, or null. */
    public static String typeToXsdType(int type) {
        int t = simpleType(type);
        for (int i = 0; i < XSD_TYPES.length; i += 2) {
            if ((Integer) XSD_TYPES[i + 1] == t) {
                return (String) XSD_TYPES[i];
            }
        }
        return null;
    }

    /** The name of an element of a JSON array holding values of the type (0 for null). */
    public static String jsonAnonTypeToString(int type) {
        int t = simpleType(type);
        if (t == 0) {
            return "null";
        }
        if (t == 1) {
            return "boolean";
        }
        return isCategory(101, t) ? "number" : "string";
    }

    public static Class<?> typeToJavaClass(int type) {
        switch (simpleType(type)) {
        case 1: return Boolean.class;
        case 3: return byte[].class;
        case 5: return Character.class;
        case 10: return Byte.class;
        case 11: case 14: return Short.class;
        case 12: case 15: return Integer.class;
        case 13: case 16: return Long.class;
        case 20: return Float.class;
        case 21: return Double.class;
        case 22: return BigDecimal.class;
        case 30: return java.sql.Timestamp.class;
        case 31: return java.sql.Date.class;
        case 32: return java.sql.Time.class;
        default: return String.class;
        }
    }

    /** The java.sql.Types code of the type. */
    public static int typeToJavaSqlType(int type) {
        switch (simpleType(type)) {
        case 1: return Types.BOOLEAN;
        case 3: return Types.VARBINARY;
        case 5: return Types.CHAR;
        case 10: return Types.TINYINT;
        case 11: case 14: return Types.SMALLINT;
        case 12: case 15: return Types.INTEGER;
        case 13: case 16: return Types.BIGINT;
        case 20: return Types.REAL;
        case 21: return Types.DOUBLE;
        case 22: return Types.DECIMAL;
        case 30: return Types.TIMESTAMP;
        case 31: return Types.DATE;
        case 32: return Types.TIME;
        default: return Types.VARCHAR;
        }
    }

    /** The type of a java.sql.Types code. */
    public static int javaSqlTypeToType(Integer sqlType) {
        switch (sqlType) {
        case Types.BIT: case Types.BOOLEAN: return 1;
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return 3;
        case Types.TINYINT: return 10;
        case Types.SMALLINT: return 11;
        case Types.INTEGER: return 12;
        case Types.BIGINT: return 13;
        case Types.REAL: case Types.FLOAT: return 20;
        case Types.DOUBLE: return 21;
        case Types.NUMERIC: case Types.DECIMAL: return 22;
        case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return 30;
        case Types.DATE: return 31;
        case Types.TIME: case Types.TIME_WITH_TIMEZONE: return 32;
        default: return 2;
        }
    }

    /** The type of a primitive Avro schema, logical types included. */
    public static int toDataType(Schema schema) {
        LogicalType lt = schema.getLogicalType();
        if (lt instanceof LogicalTypes.Decimal) {
            return 22;
        }
        if (lt instanceof LogicalTypes.Date) {
            return 31;
        }
        if (lt instanceof LogicalTypes.TimeMillis || lt instanceof LogicalTypes.TimeMicros) {
            return 32;
        }
        if (lt instanceof LogicalTypes.TimestampMillis || lt instanceof LogicalTypes.TimestampMicros) {
            return 30;
        }
        switch (schema.getType()) {
        case BOOLEAN: return 1;
        case INT: return 12;
        case LONG: return 13;
        case FLOAT: return 20;
        case DOUBLE: return 21;
        case BYTES: case FIXED: return 3;
        case NULL: return 0;
        default: return 2;
        }
    }
}
