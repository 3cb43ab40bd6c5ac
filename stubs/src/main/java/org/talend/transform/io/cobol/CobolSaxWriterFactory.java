// Stand-in for the maker's IO library (org.talend.transform.io.cobol), which can't be had; written from this project's callers.
package org.talend.transform.io.cobol;

import java.io.OutputStream;

import org.apache.avro.Schema;

/** Creates the COBOL writers; named by the COBOL representation's IO configuration. */
public class CobolSaxWriterFactory {

    public CobolSaxWriter create(Schema schema, OutputStream output, CobolConfiguration config) {
        return new CobolSaxWriter(schema, output, config);
    }
}
