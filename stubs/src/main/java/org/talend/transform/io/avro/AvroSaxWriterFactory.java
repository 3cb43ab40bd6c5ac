// Stand-in for the maker's IO library (org.talend.transform.io.avro), which can't be had; written from this project's callers.
package org.talend.transform.io.avro;

import java.io.OutputStream;

import org.apache.avro.Schema;
import org.talend.transform.io.config.AvroRepConfig;

/** Creates the Avro writers; named by the Avro representation's IO configuration. */
public class AvroSaxWriterFactory {

    public AbstractAvroSaxWriter create(Schema schema, OutputStream out, AvroRepConfig config) {
        return config.isSerializedWithoutSchema() ? new AvroSaxRawWriter(schema, out) : new AvroSaxFileWriter(schema, out);
    }
}
