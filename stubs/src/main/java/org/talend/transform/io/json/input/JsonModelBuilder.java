// Stand-in for the maker's IO library (org.talend.transform.io.json), which can't be had; written from this project's callers.
package org.talend.transform.io.json.input;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * Builds the reading model of a JSON representation from its Avro schema: for each record, the
 * JSON member names it accepts and the field each one fills. An attribute is a member of the
 * object of its element; an alternative of an invisible choice is a member of the object holding
 * the choice. Also holds the naming rules that the JSON writer shares.
 */
public class JsonModelBuilder {

    private static final String JSON_NAME = "jsonName";

    public Map<Schema, Map<String, Field>> build(Schema schema) {
        Map<Schema, Map<String, Field>> model = new IdentityHashMap<>();
        add(model, schema);
        return model;
    }

    private static void add(Map<Schema, Map<String, Field>> model, Schema schema) {
        switch (schema.getType()) {
        case RECORD:
            if (model.containsKey(schema)) {
                return;
            }
            Map<String, Field> members = new LinkedHashMap<>();
            model.put(schema, members);
            for (Field field : schema.getFields()) {
                Schema fs = nonNull(field.schema());
                if (AvroSchemaUtils.isXmlAttribute(fs)) {
                    fs.getFields().forEach(a -> members.putIfAbsent(AvroSchemaUtils.getOriginalName(a), field));
                } else if (isInvisible(field) && AvroSchemaUtils.isTypeWrapper(fs)) {
                    choices(fs).forEach(alt -> members.putIfAbsent(AvroSchemaUtils.getOriginalName(alt), field));
                } else {
                    members.putIfAbsent(memberName(field), field);
                }
                add(model, field.schema());
            }
            return;
        case ARRAY:
            add(model, schema.getElementType());
            return;
        case MAP:
            add(model, schema.getValueType());
            return;
        case UNION:
            schema.getTypes().forEach(s -> add(model, s));
            return;
        default:
        }
    }

    /** The non-null alternative of an optional schema; any other schema itself. */
    public static Schema nonNull(Schema schema) {
        if (schema.getType() == Type.UNION) {
            List<Schema> types = schema.getTypes().stream().filter(s -> s.getType() != Type.NULL).toList();
            if (types.size() == 1) {
                return types.get(0);
            }
        }
        return schema;
    }

    /** The alternatives of a choice (a type wrapper or a union), null excluded. */
    public static List<Schema> choices(Schema schema) {
        Schema union = AvroSchemaUtils.unwrapSchema(schema);
        return union.getType() != Type.UNION ? List.of(union)
                : union.getTypes().stream().filter(s -> s.getType() != Type.NULL).toList();
    }

    public static boolean isInvisible(Field field) {
        return Boolean.parseBoolean(field.getProp("talend.field.invisible"));
    }

    /** The record of the attributes of an element schema (record or attributes wrapper); null if none. */
    public static Schema attributes(Schema schema) {
        Schema s = nonNull(schema);
        if (s.getType() == Type.ARRAY) {
            s = nonNull(s.getElementType());
        }
        if (s.getType() != Type.RECORD) {
            return null;
        }
        for (Field field : s.getFields()) {
            if (AvroSchemaUtils.isXmlAttribute(nonNull(field.schema()))) {
                return nonNull(field.schema());
            }
        }
        return null;
    }

    /** The JSON member name of a field: its jsonName attribute's default, else its element name. */
    public static String memberName(Field field) {
        Schema attributes = attributes(field.schema());
        Field jsonName = attributes == null ? null : attributes.getField(JSON_NAME);
        Object name = jsonName == null ? null : jsonName.defaultVal();
        return name instanceof CharSequence ? name.toString() : AvroSchemaUtils.getOriginalName(field);
    }

    /** Whether an attribute only records the JSON name, and is no member of its own. */
    public static boolean isJsonNameAttribute(String name) {
        return JSON_NAME.equals(name);
    }
}
