// Stand-in for the maker's IO library (org.talend.transform.io.flat), which can't be had; written from this project's callers.
package org.talend.transform.io.flat;

import org.apache.avro.Schema;

/** Creates the flat writers; named by the flat representation's IO configuration. */
public class FlatSaxWriterFactory {

    public FlatSaxWriter create(Schema schema, FlatSaxWriterOutput output, FlatConfiguration config) {
        return new FlatSaxWriter(schema, output, config);
    }
}
