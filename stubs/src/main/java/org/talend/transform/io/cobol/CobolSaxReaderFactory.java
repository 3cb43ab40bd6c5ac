// Stand-in for the maker's IO library (org.talend.transform.io.cobol), which can't be had; written from this project's callers.
package org.talend.transform.io.cobol;

import org.apache.avro.Schema;

/** Creates the COBOL readers; named by the COBOL representation's IO configuration. */
public class CobolSaxReaderFactory {

    public CobolSaxReader create(Schema schema, CobolConfiguration config) {
        return new CobolSaxReader(schema, config);
    }
}
