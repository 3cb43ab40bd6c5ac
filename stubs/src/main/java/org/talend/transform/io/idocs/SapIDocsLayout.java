// Stand-in for the maker's IO library (org.talend.transform.io.idocs), which can't be had; written from this project's callers.
package org.talend.transform.io.idocs;

import com.valtano.transform.rep.idocs.SapIDocsConverter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * The IDoc layout of an Avro schema as the IDocs exporter writes it: the root record is the IDoc,
 * a record of values is a segment (one record of the data, its values at fixed positions given by
 * their talend.max.len in order), any other record a loop (a segment group). Optional fields and
 * arrays (talend.min.occurs/max.occurs) give the occurrences. The first value of a segment
 * identifies it by its talend.flat.initiator (SEGNAM of a data record, TABNAM EDI_DC40 of the
 * control record).
 */
class SapIDocsLayout {

    enum Kind { IDOC, LOOP, SEGMENT, FIELD }

    private static final Set<String> NUMBER_TYPES = Set.of("byte", "short", "int", "long", "ubyte", "ushort", "uint");

    final String _name;

    final Kind _kind;

    final SapIDocsLayout _parent;

    final List<SapIDocsLayout> _children = new ArrayList<>();

    int _min = 1;

    int _max = 1;

    /** Of a field: its position and length in the record; of a segment: the record length. */
    int _pos;

    int _len;

    /** Of a field: C (CHAR), N (NUMC), P (DEC), D (DATS), T (TIMS) or R (RAW). */
    char _type = 'C';

    String _initiator;

    private SapIDocsLayout(String name, Kind kind, SapIDocsLayout parent) {
        _name = name;
        _kind = kind;
        _parent = parent;
    }

    static SapIDocsLayout build(Schema root) {
        SapIDocsLayout idoc = new SapIDocsLayout(AvroSchemaUtils.getOriginalName(root), Kind.IDOC, null);
        idoc.addChildren(root);
        return idoc;
    }

    private void addChildren(Schema record) {
        for (Schema.Field field : record.getFields()) {
            Schema s = field.schema();
            int min = 1;
            int max = 1;
            if (s.getType() == Type.UNION) {
                List<Schema> types = new ArrayList<>(s.getTypes());
                min = types.removeIf(t -> t.getType() == Type.NULL) ? 0 : 1;
                if (types.size() != 1) {
                    throw new IllegalArgumentException("IDoc element " + field.name() + " is a choice");
                }
                s = types.get(0);
            }
            if (s.getType() == Type.ARRAY) {
                min = intProp(s, "talend.min.occurs", 0);
                max = intProp(s, "talend.max.occurs", -1);
                s = s.getElementType();
            }
            String name = AvroSchemaUtils.getOriginalName(field);
            Kind kind = s.getType() != Type.RECORD ? Kind.FIELD
                    : s.getFields().stream().anyMatch(f -> AvroSchemaUtils.isRecord(f.schema(), true)
                            || AvroSchemaUtils.isArray(f.schema(), true)) ? Kind.LOOP : Kind.SEGMENT;
            SapIDocsLayout child = new SapIDocsLayout(name, kind, this);
            child._min = min;
            child._max = max;
            if (kind == Kind.FIELD) {
                if (_kind != Kind.SEGMENT) {
                    throw new IllegalArgumentException("IDoc element " + name + " is a value outside a segment");
                }
                child._pos = _len;
                child._len = intProp(s, "talend.max.len", -1);
                if (child._len < 0) {
                    throw new IllegalArgumentException("IDoc field " + name + " has no maximum size");
                }
                _len += child._len;
                child._type = type(s);
                child._initiator = s.getProp("talend.flat.initiator");
            } else {
                child.addChildren(s);
            }
            _children.add(child);
        }
    }

    private static char type(Schema s) {
        String logical = s.getProp("logicalType");
        String dataType = s.getProp("talend.data.type");
        if ("date".equals(logical)) {
            return 'D';
        }
        if (logical != null && logical.startsWith("time-")) {
            return 'T';
        }
        if ("decimal".equals(logical) || "decimal".equals(dataType)) {
            return 'P';
        }
        if (s.getType() == Type.INT || s.getType() == Type.LONG || dataType != null && NUMBER_TYPES.contains(dataType)) {
            return 'N';
        }
        return s.getType() == Type.BYTES || s.getType() == Type.FIXED ? 'R' : 'C';
    }

    private static int intProp(Schema s, String name, int dflt) {
        String value = s.getProp(name);
        return value == null ? dflt : Integer.parseInt(value.trim());
    }

    /** Of a segment: the value that names it at its start. */
    String getInitiator() {
        return _children.isEmpty() ? null : _children.get(0)._initiator;
    }

    boolean isControl() {
        return _name.startsWith("EDI_DC40");
    }

    /** Of a segment or loop: whether the record starts it. */
    boolean starts(String record) {
        if (_kind == Kind.LOOP) {
            return !_children.isEmpty() && _children.get(0).starts(record);
        }
        String initiator = getInitiator() == null && isControl() ? "EDI_DC40" : getInitiator();
        SapIDocsLayout first = _children.get(0);
        return initiator != null && record.length() > first._pos
                && record.substring(first._pos, Math.min(record.length(), first._pos + first._len)).trim()
                        .equals(initiator.trim());
    }

    /** Of a field: the value of the record in its XML form. */
    String read(String record, SapIDocsConverter converter) {
        String raw = _pos >= record.length() ? "" : record.substring(_pos, Math.min(record.length(), _pos + _len));
        return switch (_type) {
        case 'N' -> converter.fromNUMC(raw);
        case 'P' -> converter.fromDEC(raw);
        case 'D' -> converter.fromDATS(raw);
        case 'T' -> converter.fromTIMS(raw);
        case 'R' -> converter.fromRAW(raw.toCharArray());
        default -> converter.fromCHAR(raw);
        };
    }

    /** Of a field: the XML value in its record form, _len characters. */
    String write(String value, SapIDocsConverter converter) {
        return switch (_type) {
        case 'N' -> converter.toNUMC(value, _len);
        case 'P' -> converter.toDEC(value, _len);
        case 'D' -> converter.toDATS(value, _len);
        case 'T' -> converter.toTIMS(value, _len);
        case 'R' -> new String(converter.toRAW(value, _len), StandardCharsets.ISO_8859_1);
        default -> converter.toCHAR(value, _len);
        };
    }
}
