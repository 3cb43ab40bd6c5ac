// Stand-in for the maker's IO library (org.talend.transform.io.csv), which can't be had; written from this project's callers.
package org.talend.transform.io.csv;

import org.apache.avro.Schema;

/** Creates the CSV readers; named by the CSV representation's IO configuration. */
public class CsvSaxReaderFactory {

    public CsvSaxReader create(Schema schema, CsvConfiguration config) {
        return new CsvSaxReader(schema, config);
    }
}
