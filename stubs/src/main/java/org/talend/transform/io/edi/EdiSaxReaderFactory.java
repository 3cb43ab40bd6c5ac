// Stand-in for the maker's IO library (org.talend.transform.io.edi), which can't be had; written from this project's callers.
package org.talend.transform.io.edi;

import org.apache.avro.Schema;

/** Creates the EDI readers; named by the EDI representation's IO configuration. */
public class EdiSaxReaderFactory {

    public static EdiSaxReader create(Schema schema, EdiConfiguration<?> config) {
        return new EdiSaxReader(schema, config);
    }
}
