// Stand-in for the maker's IO library (org.talend.transform.io.hashmap), which can't be had; written from this project's callers.
package org.talend.transform.io.hashmap;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectResult;

/** Creates the Java Map writers; named by the Java Map representation's IO configuration. */
public class HashMapSaxWriterFactory {

    public HashMapSaxWriter create(Schema schema, ObjectResult result) {
        return new HashMapSaxWriter(schema, result);
    }
}
