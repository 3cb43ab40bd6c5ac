// Stand-in for the maker's IO library (org.talend.transform.io.json), which can't be had; written from this project's callers.
package org.talend.transform.io.json.output;

import java.io.Writer;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.json.JSONObject;

/**
 * The backward compatible JSON writer: every value is a string, and elements make an array only
 * when they occur more than once.
 */
public class JsonSaxWriterCompat extends JsonSaxWriter {

    public JsonSaxWriterCompat(Schema schema, Writer writer, JsonWriterConfig config) {
        super(schema, writer, config);
    }

    @Override
    protected boolean isArray(Schema fieldSchema, int count) {
        return count > 1;
    }

    @Override
    protected String scalar(String text, Type type) {
        return super.scalar(text, Type.STRING) == null ? null : JSONObject.quote(text);
    }
}
