// Stand-in for the maker's IO library (org.talend.transform.io.cobol), which can't be had; written from this project's callers.
package org.talend.transform.io.cobol;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * One item of a copybook layout, built from the Avro schema the COBOL exporter writes: groups
 * (records), REDEFINES choices (unions), OCCURS (arrays with talend.min.occurs/max.occurs and
 * talend.cobol.odo.object), and elementary items sized by talend.max.len: PIC X (strings),
 * display numerics (talend.cobol.decimal.type DISPLAY or ZONED, sign overpunched or separate,
 * leading or trailing), COMP-3 (PACKED) and binary (int/long, by talend.data.type), COMP-1/COMP-2
 * (float/double; IBM hexadecimal floating point when the charset is EBCDIC). Also converts the
 * elementary items between their bytes and their XML text.
 */
final class CobolField {

    enum Kind { GROUP, CHOICE, ALPHA, DISPLAY, PACKED, BINARY, FLOAT }

    private static final String POSITIVE_OVERPUNCH = "{ABCDEFGHI";

    private static final String NEGATIVE_OVERPUNCH = "}JKLMNOPQR";

    final String _name;

    final String _path;

    Kind _kind;

    boolean _visible = true;

    boolean _array;

    int _minOccurs = 1;

    /** -1: unbounded. */
    int _maxOccurs = 1;

    /** The identifying path of the OCCURS DEPENDING ON object. */
    String _odo;

    /** The items of a group, the alternatives of a choice; null for an elementary item. */
    List<CobolField> _children;

    int _length;

    int _digits;

    int _scale;

    boolean _signed;

    boolean _signLeading;

    boolean _signSeparate;

    boolean _blankWhenZero;

    private int _size = -1;

    private CobolField(String name, String path) {
        _name = name;
        _path = path;
    }

    /** props: where the item's field properties are (its field, else its schema). */
    static CobolField build(String name, String path, Schema schema, JsonProperties props) {
        CobolField f = new CobolField(name, path);
        f._visible = !Boolean.parseBoolean(props.getProp("talend.field.invisible"));
        f.init(schema);
        return f;
    }

    private void init(Schema schema) {
        switch (schema.getType()) {
        case UNION:
            List<Schema> types = new ArrayList<>(schema.getTypes());
            if (types.removeIf(s -> s.getType() == Type.NULL)) {
                _minOccurs = 0;
            }
            if (types.size() == 1) {
                init(types.get(0));
                return;
            }
            _kind = Kind.CHOICE;
            _children = new ArrayList<>();
            for (Schema alt : types) {
                while (AvroSchemaUtils.getOriginalNameProp(alt) == null && AvroSchemaUtils.isTypeWrapper(alt)) {
                    alt = AvroSchemaUtils.unwrapSchema(alt);
                }
                String altName = AvroSchemaUtils.getOriginalName(alt);
                String parent = _visible ? _path : _path.substring(0, _path.lastIndexOf('/'));
                _children.add(build(altName, parent + "/" + altName, alt, alt));
            }
            return;
        case ARRAY:
            int min = getInt(schema, "talend.min.occurs", 0);
            int max = getInt(schema, "talend.max.occurs", -1);
            init(schema.getElementType());
            _array = true;
            _minOccurs = min;
            _maxOccurs = max;
            _odo = schema.getProp("talend.cobol.odo.object");
            return;
        case RECORD:
            if (AvroSchemaUtils.isTypeWrapper(schema)) {
                init(AvroSchemaUtils.unwrapSchema(schema));
                return;
            }
            _kind = Kind.GROUP;
            _children = new ArrayList<>();
            for (Field field : schema.getFields()) {
                if (!Boolean.parseBoolean(field.getProp("talend.field.omitted"))) {
                    String childName = AvroSchemaUtils.getOriginalName(field);
                    _children.add(build(childName, _path + "/" + childName, field.schema(), field));
                }
            }
            return;
        default:
            initElementary(schema);
        }
    }

    private void initElementary(Schema s) {
        String dataType = s.getProp("talend.data.type");
        _length = getInt(s, "talend.max.len", getInt(s, "talend.min.len", 0));
        if (AvroSchemaUtils.isDecimal(s)) {
            _scale = AvroSchemaUtils.getDecimalScale(s);
            _blankWhenZero = Boolean.parseBoolean(s.getProp("talend.cobol.blank.when.zero"));
            String type = s.getProp("talend.cobol.decimal.type");
            if ("PACKED".equals(type)) {
                _kind = Kind.PACKED;
                _signed = Boolean.parseBoolean(s.getProp("talend.cobol.signed"));
                _digits = _length * 2 - 1;
            } else {
                _kind = Kind.DISPLAY;
                String separate = s.getProp("talend.cobol.sign.separate");
                _signed = "ZONED".equals(type);
                _signSeparate = separate != null;
                _signLeading = "LEADING".equals(separate != null ? separate : s.getProp("talend.cobol.sign.overpunch"));
                _digits = _length - (_signSeparate ? 1 : 0);
            }
            if (_length <= 0) {
                // an 18-digit decimal has no sizes, only its precision
                int precision = AvroSchemaUtils.getDecimalPrecision(s);
                _length = _kind == Kind.PACKED ? (precision + 2) / 2 : precision + (_signSeparate ? 1 : 0);
                _digits = _kind == Kind.PACKED ? _length * 2 - 1 : precision;
            }
            return;
        }
        Type type = s.getType();
        if (type == Type.ENUM) {
            type = dataType == null ? Type.STRING : switch (dataType) {
            case "byte", "ubyte", "short", "ushort", "int" -> Type.INT;
            case "uint", "long" -> Type.LONG;
            case "float" -> Type.FLOAT;
            case "double" -> Type.DOUBLE;
            default -> Type.STRING;
            };
        }
        switch (type) {
        case INT, LONG -> {
            _kind = Kind.BINARY;
            _signed = dataType == null || !dataType.startsWith("u");
            if (_length <= 0) {
                _length = dataType == null ? (type == Type.INT ? 4 : 8) : switch (dataType) {
                case "byte", "ubyte" -> 1;
                case "short", "ushort" -> 2;
                case "long" -> 8;
                default -> 4;
                };
            }
        }
        case FLOAT, DOUBLE -> {
            _kind = Kind.FLOAT;
            _length = type == Type.FLOAT ? 4 : 8;
        }
        default -> _kind = Kind.ALPHA;
        }
    }

    private static int getInt(JsonProperties p, String name, int dflt) {
        String value = p.getProp(name);
        return value == null ? dflt : Integer.parseInt(value.trim());
    }

    /** The number of occurrences a layout without data has: the maximum, else the minimum. */
    int fixedCount() {
        return !_array ? 1 : _maxOccurs >= 0 ? _maxOccurs : _minOccurs;
    }

    /** The bytes of one occurrence; OCCURS DEPENDING ON counted at their maximum. */
    int size() {
        if (_size < 0) {
            int size = _length;
            if (_children != null) {
                size = 0;
                for (CobolField c : _children) {
                    size = _kind == Kind.CHOICE ? Math.max(size, c.size() * c.fixedCount()) : size + c.size() * c.fixedCount();
                }
            }
            _size = size;
        }
        return _size;
    }

    // ---- elementary items

    /**
     * The XML text of the elementary item at off (which holds its length).
     *
     * @throws IllegalArgumentException with the message, for bytes that are not a valid value
     */
    String decode(byte[] d, int off, CobolConfiguration c) {
        switch (_kind) {
        case ALPHA: {
            String s = new String(d, off, _length, c._charset);
            return c._trimInput ? s.strip() : s;
        }
        case BINARY: {
            byte[] b = ordered(Arrays.copyOfRange(d, off, off + _length), c);
            return (_signed ? new BigInteger(b) : new BigInteger(1, b)).toString();
        }
        case FLOAT: {
            long bits = new BigInteger(1, ordered(Arrays.copyOfRange(d, off, off + _length), c)).longValue();
            if (isEbcdic(c)) {
                double v = fromHfp(bits);
                return _length == 4 ? Float.toString((float) v) : Double.toString(v);
            }
            return _length == 4 ? Float.toString(Float.intBitsToFloat((int) bits)) : Double.toString(Double.longBitsToDouble(bits));
        }
        case PACKED:
            return decodePacked(d, off, c);
        default:
            return decodeDisplay(d, off, c);
        }
    }

    private String decodePacked(byte[] d, int off, CobolConfiguration c) {
        if (c._allowSpacesForPackedDecimals && isSpaces(d, off, c)) {
            return format(false, "0", c);
        }
        StringBuilder digits = new StringBuilder();
        int sign = 0;
        for (int i = 0; i < _length; i++) {
            int b = d[off + i] & 0xFF;
            digits.append(digit(b >> 4, "Invalid packed decimal digit"));
            if (i < _length - 1) {
                digits.append(digit(b & 0x0F, "Invalid packed decimal digit"));
            } else {
                sign = b & 0x0F;
            }
        }
        boolean valid = _signed ? sign == 0x0C || sign == 0x0D || sign == 0x0F : sign == 0x0F || sign == 0x0C;
        if (!valid && !(c._allowAnyCharForPackedDecimals && sign >= 0x0A)) {
            throw new IllegalArgumentException("Invalid packed decimal sign " + Integer.toHexString(sign).toUpperCase()
                    + " in " + hex(d, off));
        }
        return format(sign == 0x0D || sign == 0x0B, digits, c);
    }

    private static char digit(int nibble, String message) {
        if (nibble > 9) {
            throw new IllegalArgumentException(message + " " + Integer.toHexString(nibble).toUpperCase());
        }
        return (char) ('0' + nibble);
    }

    private String decodeDisplay(byte[] d, int off, CobolConfiguration c) {
        boolean lenient = _signed ? c._allowAnyCharForZonedDecimals : c._allowAnyCharForDisplayDecimals;
        if ((_blankWhenZero || lenient) && isSpaces(d, off, c)) {
            return format(false, "0", c);
        }
        String s = new String(d, off, _length, c._charset);
        if (s.length() != _length) {
            throw new IllegalArgumentException("Display numeric in a multi-byte charset: " + c._charset);
        }
        boolean negative = false;
        int first = 0;
        int last = _length - 1;
        if (_signSeparate) {
            char sign = s.charAt(_signLeading ? first++ : last--);
            if (sign == '-') {
                negative = true;
            } else if (sign != '+' && !lenient) {
                throw new IllegalArgumentException("Invalid sign \"" + sign + "\" in \"" + s + "\"");
            }
        }
        StringBuilder digits = new StringBuilder();
        int overpunch = _signed && !_signSeparate ? (_signLeading ? first : last) : -1;
        for (int i = first; i <= last; i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') {
                digits.append(ch);
            } else if (i == overpunch && POSITIVE_OVERPUNCH.indexOf(ch) >= 0) {
                digits.append((char) ('0' + POSITIVE_OVERPUNCH.indexOf(ch)));
            } else if (i == overpunch && (NEGATIVE_OVERPUNCH.indexOf(ch) >= 0 || ch >= 'p' && ch <= 'y')) {
                digits.append(ch >= 'p' ? (char) ('0' + ch - 'p') : (char) ('0' + NEGATIVE_OVERPUNCH.indexOf(ch)));
                negative = true;
            } else if (lenient) {
                digits.append(digit(d[off + i] & 0x0F, "Invalid digit in \"" + s + "\":"));
            } else {
                throw new IllegalArgumentException("Invalid character \"" + ch + "\" in numeric \"" + s + "\"");
            }
        }
        return format(negative, digits, c);
    }

    private String format(boolean negative, CharSequence digits, CobolConfiguration c) {
        BigDecimal v = new BigDecimal(digits.length() == 0 ? BigInteger.ZERO : new BigInteger(digits.toString()), _scale);
        String s = v.toPlainString();
        int intDigits = s.indexOf('.') < 0 ? s.length() : s.indexOf('.');
        if (c._padDecimalsOnReadWithLeadingZeroes && intDigits < _digits - _scale) {
            s = "0".repeat(_digits - _scale - intDigits) + s;
        }
        return negative && v.signum() != 0 ? "-" + s : s;
    }

    /**
     * Writes the bytes of the text (null: the item's empty value, spaces or zero) at off.
     *
     * @return a problem with the value (then written as near as it fits), else null
     */
    String encode(String text, CobolConfiguration c, byte[] out, int off) {
        byte space = " ".getBytes(c._charset)[0];
        Arrays.fill(out, off, off + _length, space);
        if (_kind == Kind.ALPHA) {
            byte[] b = (text == null ? "" : text).getBytes(c._charset);
            System.arraycopy(b, 0, out, off, Math.min(b.length, _length));
            return b.length > _length ? "value of " + b.length + " bytes is longer than " + _length + "; truncated" : null;
        }
        String problem = null;
        BigDecimal v = BigDecimal.ZERO;
        if (text != null && !text.isBlank()) {
            try {
                v = new BigDecimal(text.strip());
            } catch (NumberFormatException e) {
                problem = "\"" + text + "\" is not a number; zero written";
            }
        }
        if (_kind == Kind.FLOAT) {
            long bits = isEbcdic(c) ? toHfp(v.doubleValue()) : _length == 4
                    ? Float.floatToIntBits(v.floatValue()) & 0xFFFFFFFFL : Double.doubleToLongBits(v.doubleValue());
            putBits(BigInteger.valueOf(bits), c, out, off);
            return problem;
        }
        int scale = _kind == Kind.BINARY ? 0 : _scale;
        if (v.scale() > scale && v.stripTrailingZeros().scale() > scale) {
            problem = "\"" + text + "\" has more than " + scale + " decimals; rounded";
        }
        BigInteger u = v.setScale(scale, RoundingMode.HALF_UP).unscaledValue();
        if (u.signum() < 0 && !_signed) {
            problem = "negative value \"" + text + "\" in an unsigned field; written without sign";
            u = u.negate();
        }
        if (_kind == Kind.BINARY) {
            if (_signed ? u.bitLength() >= _length * 8 : u.bitLength() > _length * 8) {
                problem = "\"" + text + "\" does not fit in " + _length + " bytes; truncated";
            }
            putBits(u, c, out, off);
            return problem;
        }
        String digits = u.abs().toString();
        if (digits.length() > _digits) {
            problem = "\"" + text + "\" has more than " + _digits + " digits; high-order digits truncated";
            digits = digits.substring(digits.length() - _digits);
        }
        digits = "0".repeat(_digits - digits.length()) + digits;
        boolean negative = u.signum() < 0;
        if (_kind == Kind.PACKED) {
            String nibbles = digits + (!_signed ? 'F' : negative ? 'D' : 'C');
            for (int i = 0; i < _length; i++) {
                out[off + i] = (byte) Integer.parseInt(nibbles.substring(2 * i, 2 * i + 2), 16);
            }
            return problem;
        }
        if (_blankWhenZero && u.signum() == 0) {
            return problem;
        }
        StringBuilder s = new StringBuilder(digits);
        if (_signSeparate) {
            s.insert(_signLeading ? 0 : s.length(), negative ? '-' : '+');
        } else if (_signed) {
            int i = _signLeading ? 0 : s.length() - 1;
            s.setCharAt(i, (negative ? NEGATIVE_OVERPUNCH : POSITIVE_OVERPUNCH).charAt(s.charAt(i) - '0'));
        }
        byte[] b = s.toString().getBytes(c._charset);
        System.arraycopy(b, 0, out, off, Math.min(b.length, _length));
        return problem;
    }

    /** Writes the low bytes of the two's complement of the value, in the byte order. */
    private void putBits(BigInteger v, CobolConfiguration c, byte[] out, int off) {
        for (int i = 0; i < _length; i++) {
            int pos = c._byteOrder == ByteOrder.BIG_ENDIAN ? off + _length - 1 - i : off + i;
            out[pos] = v.shiftRight(8 * i).byteValue();
        }
    }

    /** The bytes in big-endian order. */
    private static byte[] ordered(byte[] b, CobolConfiguration c) {
        if (c._byteOrder == ByteOrder.LITTLE_ENDIAN) {
            for (int i = 0, j = b.length - 1; i < j; i++, j--) {
                byte t = b[i];
                b[i] = b[j];
                b[j] = t;
            }
        }
        return b;
    }

    private boolean isSpaces(byte[] d, int off, CobolConfiguration c) {
        byte space = " ".getBytes(c._charset)[0];
        for (int i = off; i < off + _length; i++) {
            if (d[i] != space) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEbcdic(CobolConfiguration c) {
        return "0".getBytes(c._charset)[0] == (byte) 0xF0;
    }

    private String hex(byte[] d, int off) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + _length; i++) {
            sb.append(String.format("%02X", d[i] & 0xFF));
        }
        return sb.toString();
    }

    /** IBM hexadecimal floating point: sign, 7-bit excess-64 exponent of 16, fraction. */
    private double fromHfp(long bits) {
        int fractionBits = _length * 8 - 8;
        int exponent = (int) (bits >>> fractionBits) & 0x7F;
        double v = Math.scalb((double) (bits & ((1L << fractionBits) - 1)), 4 * (exponent - 64) - fractionBits);
        return (bits >>> (_length * 8 - 1) & 1) != 0 ? -v : v;
    }

    private long toHfp(double v) {
        if (v == 0 || Double.isNaN(v)) {
            return 0;
        }
        int fractionBits = _length * 8 - 8;
        double m = Math.abs(v);
        int exponent = Math.floorDiv(Math.getExponent(m), 4) + 1;
        long fraction = Math.round(Math.scalb(m, fractionBits - 4 * exponent));
        if (fraction >= 1L << fractionBits) {
            fraction >>= 4;
            exponent++;
        }
        exponent = Math.max(0, Math.min(127, exponent + 64));
        return (v < 0 ? 1L << (_length * 8 - 1) : 0) | (long) exponent << fractionBits | fraction;
    }
}
