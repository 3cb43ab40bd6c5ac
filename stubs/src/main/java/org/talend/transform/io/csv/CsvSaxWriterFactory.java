// Stand-in for the maker's IO library (org.talend.transform.io.csv), which can't be had; written from this project's callers.
package org.talend.transform.io.csv;

import java.io.OutputStream;

import org.apache.avro.Schema;

/** Creates the CSV writers; named by the CSV representation's IO configuration. */
public class CsvSaxWriterFactory {

    public CsvSaxWriter create(Schema schema, OutputStream out, CsvConfiguration config) {
        return new CsvSaxWriter(schema, out, config);
    }
}
