// Stand-in for the maker's Avro schema utilities (org.talend.transform.avro.updater), which can't be had; written from this project's callers.
package org.talend.transform.avro.updater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.SchemaBuilder;

/**
 * Rebuilds a schema with the same types, names, fields and defaults, copying the properties
 * through a {@link CustomPropsUpdaters}. A named type met again is referred to by its full name.
 */
public class AvroSchemaUpdater {

    public Schema update(Schema schema, CustomPropsUpdaters updaters) {
        return copy(schema, SchemaBuilder.builder(), new HashSet<>(), updaters);
    }

    private Schema copy(Schema s, SchemaBuilder.TypeBuilder<Schema> tb, Set<String> defined, CustomPropsUpdaters u) {
        switch (s.getType()) {
        case RECORD: {
            if (!defined.add(s.getFullName())) {
                return tb.type(s.getFullName());
            }
            SchemaBuilder.RecordBuilder<Schema> rb = tb.record(s.getName()).namespace(space(s)).doc(s.getDoc())
                    .aliases(s.getAliases().toArray(new String[0]));
            u.copyProps(rb, s);
            SchemaBuilder.FieldAssembler<Schema> fa = rb.fields();
            for (Field f : s.getFields()) {
                SchemaBuilder.FieldBuilder<Schema> fb = fa.name(f.name()).doc(f.doc())
                        .aliases(f.aliases().toArray(new String[0]));
                if (f.order() == Field.Order.DESCENDING) {
                    fb.orderDescending();
                } else if (f.order() == Field.Order.IGNORE) {
                    fb.orderIgnore();
                }
                u.copyProps(fb, f);
                SchemaBuilder.GenericDefault<Schema> gd = fb.type(copy(f.schema(), tb, defined, u));
                if (f.hasDefaultValue()) {
                    Object value = f.defaultVal();
                    fa = gd.withDefault(value == JsonProperties.NULL_VALUE ? null : value);
                } else {
                    fa = gd.noDefault();
                }
            }
            return fa.endRecord();
        }
        case ENUM: {
            if (!defined.add(s.getFullName())) {
                return tb.type(s.getFullName());
            }
            SchemaBuilder.EnumBuilder<Schema> eb = tb.enumeration(s.getName()).namespace(space(s)).doc(s.getDoc())
                    .aliases(s.getAliases().toArray(new String[0])).defaultSymbol(s.getEnumDefault());
            u.copyProps(eb, s);
            return eb.symbols(s.getEnumSymbols().toArray(new String[0]));
        }
        case FIXED: {
            if (!defined.add(s.getFullName())) {
                return tb.type(s.getFullName());
            }
            SchemaBuilder.FixedBuilder<Schema> xb = tb.fixed(s.getName()).namespace(space(s)).doc(s.getDoc())
                    .aliases(s.getAliases().toArray(new String[0]));
            u.copyProps(xb, s);
            return xb.size(s.getFixedSize());
        }
        case ARRAY: {
            SchemaBuilder.ArrayBuilder<Schema> ab = tb.array();
            u.copyProps(ab, s);
            return ab.items(copy(s.getElementType(), tb, defined, u));
        }
        case MAP: {
            SchemaBuilder.MapBuilder<Schema> mb = tb.map();
            u.copyProps(mb, s);
            return mb.values(copy(s.getValueType(), tb, defined, u));
        }
        case UNION: {
            List<Schema> types = new ArrayList<>();
            for (Schema t : s.getTypes()) {
                types.add(copy(t, tb, defined, u));
            }
            return Schema.createUnion(types);
        }
        default:
            return copyPrimitive(s, tb, u);
        }
    }

    private Schema copyPrimitive(Schema s, SchemaBuilder.TypeBuilder<Schema> tb, CustomPropsUpdaters u) {
        switch (s.getType()) {
        case STRING: { SchemaBuilder.StringBldr<Schema> b = tb.stringBuilder(); u.copyProps(b, s); return b.endString(); }
        case BYTES: { SchemaBuilder.BytesBuilder<Schema> b = tb.bytesBuilder(); u.copyProps(b, s); return b.endBytes(); }
        case INT: { SchemaBuilder.IntBuilder<Schema> b = tb.intBuilder(); u.copyProps(b, s); return b.endInt(); }
        case LONG: { SchemaBuilder.LongBuilder<Schema> b = tb.longBuilder(); u.copyProps(b, s); return b.endLong(); }
        case FLOAT: { SchemaBuilder.FloatBuilder<Schema> b = tb.floatBuilder(); u.copyProps(b, s); return b.endFloat(); }
        case DOUBLE: { SchemaBuilder.DoubleBuilder<Schema> b = tb.doubleBuilder(); u.copyProps(b, s); return b.endDouble(); }
        case BOOLEAN: { SchemaBuilder.BooleanBuilder<Schema> b = tb.booleanBuilder(); u.copyProps(b, s); return b.endBoolean(); }
        default: { SchemaBuilder.NullBuilder<Schema> b = tb.nullBuilder(); u.copyProps(b, s); return b.endNull(); }
        }
    }

    /** The namespace to give the builder: "" for none, so the enclosing one is not inherited. */
    private static String space(Schema s) {
        return s.getNamespace() == null ? "" : s.getNamespace();
    }
}
