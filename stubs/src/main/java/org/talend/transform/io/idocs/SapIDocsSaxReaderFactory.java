// Stand-in for the maker's IO library (org.talend.transform.io.idocs), which can't be had; written from this project's callers.
package org.talend.transform.io.idocs;

import java.util.Map;

import org.apache.avro.Schema;

/** Creates the IDocs readers; named by the IDocs representation's IO configuration. */
public class SapIDocsSaxReaderFactory {

    public SapIDocsSaxReader create(Schema schema, SapIDocsConfiguration config, Map<String, Object> executionProperties) {
        return new SapIDocsSaxReader(schema, config, executionProperties);
    }
}
