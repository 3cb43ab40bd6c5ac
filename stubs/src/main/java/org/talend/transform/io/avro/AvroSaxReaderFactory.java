// Stand-in for the maker's IO library (org.talend.transform.io.avro), which can't be had; written from this project's callers.
package org.talend.transform.io.avro;

import org.apache.avro.Schema;
import org.talend.transform.io.config.AvroRepConfig;

/** Creates the Avro readers; named by the Avro representation's IO configuration. */
public class AvroSaxReaderFactory {

    public AvroSaxReader create(Schema schema, AvroRepConfig config) {
        AvroSaxReader reader = new AvroSaxReader(schema);
        reader.setStreamSourceHasSchema(!config.isSerializedWithoutSchema());
        reader.setSkip(config.getNumberOfBytesToSkip());
        return reader;
    }
}
