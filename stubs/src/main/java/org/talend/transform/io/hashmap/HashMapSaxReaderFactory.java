// Stand-in for the maker's IO library (org.talend.transform.io.hashmap), which can't be had; written from this project's callers.
package org.talend.transform.io.hashmap;

import org.apache.avro.Schema;

/** Creates the Java Map readers; named by the Java Map representation's IO configuration. */
public class HashMapSaxReaderFactory {

    public HashMapSaxReader create(Schema schema, HashMapRepConfiguration config) {
        return new HashMapSaxReader(schema, config);
    }
}
