// Stand-in for the maker's IO library (org.talend.transform.io.json), which can't be had; written from this project's callers.
package org.talend.transform.io.json.input;

import org.apache.avro.Schema;
import org.talend.transform.io.config.JsonRepConfig;

/**
 * Creates the JSON reader named in exported IO configurations, from the record schema and the
 * representation's settings.
 */
public class JsonSaxReaderFactory {

    public JsonSaxReader create(Schema schema, JsonRepConfig config) {
        JsonReaderConfig readerConfig = new JsonReaderConfig().setIsMatching(config.getMatching())
                .setEncoding(config.getEncoding()).setTrimInput(config.isTrimInput())
                .setRootModel(new JsonModelBuilder().build(schema));
        return config.getReaderRequiresLocationTracking() ? new JsonSaxReaderLoc(schema, readerConfig)
                : new JsonSaxReader(schema, readerConfig);
    }
}
