// Stand-in for the maker's IO library (org.talend.transform.io.edi), which can't be had; written from this project's callers.
package org.talend.transform.io.edi.model;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.edi.model.EdiNode.Kind;
import org.talend.transform.runtime.common.CommonDataFormats;

/**
 * Builds the segment model of a structure's Avro schema. The kind of a node comes from its
 * talend.edi.element.type, else from its place: the root, records named Loop-* or Transaction-*
 * and invisible records (the levels an HL template adds) are groups, other records in a group are
 * segments, records in a segment or composite are composites, the rest elements. Optional (union
 * with null) and array fields give the occurrences (talend.min.occurs, talend.max.occurs);
 * talend.field.seqno the position; the logicalType and talend.data.format of an element its date
 * or time type and format.
 */
public class EdiSchemaToModel {

    public EdiNode asLoop(Schema schema) {
        String name = AvroSchemaUtils.getOriginalName(schema);
        return build(name, "/" + name, schema, null, null, 0);
    }

    private EdiNode build(String name, String path, Schema schema, Field field, Kind parent, int index) {
        int min = 1;
        int max = 1;
        if (schema.getType() == Type.UNION) {
            for (Schema s : schema.getTypes()) {
                if (s.getType() == Type.NULL) {
                    min = 0;
                } else {
                    schema = s;
                }
            }
        }
        if (schema.getType() == Type.ARRAY) {
            min = min == 0 ? 0 : getInt(schema, "talend.min.occurs", 0);
            max = getInt(schema, "talend.max.occurs", -1);
            schema = schema.getElementType();
        }
        boolean invisible = field != null && Boolean.parseBoolean(field.getProp("talend.field.invisible"));
        EdiNode node = new EdiNode(name, path, kind(name, schema, parent, invisible), index);
        node._min = min;
        node._max = max;
        if (field != null) {
            node._visible = !invisible;
            node._seq = field.getProp("talend.field.seqno");
        }
        node._minLen = getInt(schema, "talend.min.len", -1);
        node._maxLen = getInt(schema, "talend.max.len", -1);
        String logicalType = schema.getProp("logicalType");
        node._dateType = "date".equals(logicalType) ? 31 : "time-millis".equals(logicalType) ? 32
                : "timestamp-millis".equals(logicalType) ? 30 : 0;
        Integer dataFormat = CommonDataFormats.toOriginalDataFormat(schema.getProp("talend.data.format"));
        node._dateFormat = dataFormat == null ? 0 : dataFormat;
        String dataType = schema.getProp("talend.edi.data.type");
        node._numeric = "N".equals(dataType) || "R".equals(dataType) || schema.getType() == Type.INT
                || schema.getType() == Type.LONG || schema.getType() == Type.DOUBLE || schema.getType() == Type.FLOAT;
        if (schema.getType() == Type.RECORD) {
            for (Field f : schema.getFields()) {
                if (!Boolean.parseBoolean(f.getProp("talend.field.omitted"))) {
                    String childName = AvroSchemaUtils.getOriginalName(f);
                    node._children.add(build(childName, path + "/" + childName, f.schema(), f, node._kind,
                            node._children.size()));
                }
            }
            node._hlCode = invisible && !node._children.isEmpty() && node._children.get(0)._name.equals("Loop-HL")
                    ? name.substring(0, 1) : null;
        }
        return node;
    }

    private static Kind kind(String name, Schema schema, Kind parent, boolean invisible) {
        String type = schema.getProp("talend.edi.element.type");
        if (type != null) {
            switch (type) {
                case "SEGMENT":
                    return Kind.SEGMENT;
                case "COMPOSITE":
                    return Kind.COMPOSITE;
                case "ELEMENT":
                case "PART":
                    return Kind.ELEMENT;
                default:
                    return Kind.GROUP;
            }
        }
        if (schema.getType() != Type.RECORD) {
            return Kind.ELEMENT;
        }
        if (parent == null || name.startsWith("Loop-") || name.startsWith("Transaction-") || invisible) {
            return Kind.GROUP;
        }
        return parent == Kind.GROUP ? Kind.SEGMENT : Kind.COMPOSITE;
    }

    private static int getInt(JsonProperties props, String name, int dflt) {
        Object value = props.getObjectProp(name);
        return value == null ? dflt : Integer.parseInt(value.toString());
    }
}
