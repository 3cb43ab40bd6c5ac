// Stand-in for the maker's IO library (org.talend.transform.io.edi), which can't be had; written from this project's callers.
package org.talend.transform.io.edi;

import java.io.Writer;

import org.apache.avro.Schema;

/** Creates the EDI writers; named by the EDI representation's IO configuration. */
public class EdiSaxWriterFactory {

    public EdiSaxWriter create(Schema schema, EdiConfiguration<?> config, Writer writer) {
        return new EdiSaxWriter(schema, config, writer);
    }
}
