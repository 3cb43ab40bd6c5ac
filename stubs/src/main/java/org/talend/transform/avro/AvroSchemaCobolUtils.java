// Stand-in for the maker's Avro schema utilities (org.talend.transform.avro), which can't be had; written from this project's callers.
package org.talend.transform.avro;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The COBOL level 88 values of a schema: property "talend.cobol.level88", a JSON object from each
 * value's description to its name, in the order of the values.
 */
public final class AvroSchemaCobolUtils {

    public static final String COBOL_LEVEL88 = "talend.cobol.level88";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private AvroSchemaCobolUtils() {
    }

    public static String serCobolLevel88(Map<String, String> descriptionToName) {
        try {
            return MAPPER.writeValueAsString(descriptionToName);
        } catch (JsonProcessingException e) {
            throw new AvroRuntimeException(e);
        }
    }

    public static boolean hasCobolLevel88(Schema schema) {
        return schema.getProp(COBOL_LEVEL88) != null;
    }

    public static String getCobolLevel88AsString(Schema schema) {
        return schema.getProp(COBOL_LEVEL88);
    }

    /** Description to name, in the stored order; empty when the schema has none. */
    public static Map<String, String> getCobolLevel88AsMap(Schema schema) {
        String value = getCobolLevel88AsString(schema);
        if (value == null) {
            return new LinkedHashMap<>();
        }
        try {
            return MAPPER.readValue(value, new TypeReference<LinkedHashMap<String, String>>() { });
        } catch (JsonProcessingException e) {
            throw new AvroRuntimeException("Invalid " + COBOL_LEVEL88 + ": " + value, e);
        }
    }
}
