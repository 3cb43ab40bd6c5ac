// Stand-in for the maker's IO library (org.talend.transform.io.idocs), which can't be had; written from this project's callers.
package org.talend.transform.io.idocs;

import java.io.Closeable;
import java.util.Map;

import org.apache.avro.Schema;

/** Creates the IDocs writers; named by the IDocs representation's IO configuration. */
public class SapIDocsSaxWriterFactory {

    public SapIDocsSaxWriter create(Schema schema, Closeable out, SapIDocsConfiguration config,
            Map<String, Object> executionProperties) {
        return new SapIDocsSaxWriter(schema, out, config, executionProperties);
    }
}
