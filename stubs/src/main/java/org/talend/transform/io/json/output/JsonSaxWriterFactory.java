// Stand-in for the maker's IO library (org.talend.transform.io.json), which can't be had; written from this project's callers.
package org.talend.transform.io.json.output;

import java.io.Writer;

import org.apache.avro.Schema;
import org.talend.transform.io.config.JsonRepConfig;

/**
 * Creates the JSON writer named in exported IO configurations, from the record schema and the
 * representation's settings.
 */
public class JsonSaxWriterFactory {

    public JsonSaxWriter create(Schema schema, Writer writer, JsonRepConfig config) {
        JsonWriterConfig writerConfig = new JsonWriterConfig().setPretty(config.getWriterPrettyPrint())
                .setIndentCount(config.getWriterIndentCount()).setDisableArrayWrapping(config.getWriterDisableArrayWrapping())
                .setForceArrayWrapping(config.getWriterForceArrayWrapping()).setBufferCapacity(config.getWriterBufferCapacity())
                .setNewlineDelimitedJson(config.getWriterNewlineDelimitedJson()).setOmitNullValues(config.isWriterOmitNullValues())
                .setOmitEmptyValues(config.isWriterOmitEmptyValues()).setOmitEmptyArrays(config.isWriterOmitEmptyArrays())
                .setOmitEmptyObjects(config.isWriterOmitEmptyObjects());
        return config.getWriterBackwardCompatible() ? new JsonSaxWriterCompat(schema, writer, writerConfig)
                : new JsonSaxWriter(schema, writer, writerConfig);
    }
}
