// Stand-in for the maker's IO library (org.talend.transform.io.flat), which can't be had; written from this project's callers.
package org.talend.transform.io.flat;

import org.apache.avro.Schema;

/** Creates the flat readers; named by the flat representation's IO configuration. */
public class FlatSaxReaderFactory {

    public FlatSaxReader create(Schema schema, FlatConfiguration config) {
        return new FlatSaxReader(schema, config);
    }
}
