// Stand-in for the maker's Avro schema utilities (org.talend.transform.avro), which can't be had; written from this project's callers.
package org.talend.transform.avro;

import org.apache.avro.Schema;
import org.talend.transform.schema.SchemaFlatConstants.QuoteHandling;

/**
 * The flat (delimited or positional) properties of a schema, as the flat exporter writes them.
 */
public final class AvroSchemaFlatUtils {

    private AvroSchemaFlatUtils() {
    }

    public static String getInitiator(Schema schema) {
        return schema.getProp("talend.flat.initiator");
    }

    public static String getTerminator(Schema schema) {
        return schema.getProp("talend.flat.terminator");
    }

    public static boolean isIncludeInitiator(Schema schema) {
        return Boolean.parseBoolean(schema.getProp("talend.flat.include.initiator"));
    }

    public static boolean isIncludeTerminator(Schema schema) {
        return Boolean.parseBoolean(schema.getProp("talend.flat.include.terminator"));
    }

    public static String getRelease(Schema schema) {
        return schema.getProp("talend.flat.release");
    }

    /** The start offset; 0 when not set. */
    public static int getOffset(Schema schema) {
        return getInt(schema, "talend.flat.offset");
    }

    /** The column; 0 when not set. */
    public static int getColumn(Schema schema) {
        return getInt(schema, "talend.flat.column");
    }

    /** NONE when not set. */
    public static QuoteHandling getQuoteHandling(Schema schema) {
        String value = schema.getProp("talend.flat.quote.handling");
        return value == null ? QuoteHandling.NONE : QuoteHandling.valueOf(value);
    }

    private static int getInt(Schema schema, String name) {
        String value = schema.getProp(name);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }
}
