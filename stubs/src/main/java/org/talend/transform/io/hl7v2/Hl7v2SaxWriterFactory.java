// Stand-in for the maker's IO library (org.talend.transform.io.hl7v2), which can't be had; written from this project's callers.
package org.talend.transform.io.hl7v2;

import java.io.Writer;

import org.apache.avro.Schema;

/** Creates the HL7 v2 writers; named by the HL7 v2 representation's IO configuration. */
public class Hl7v2SaxWriterFactory {

    public Hl7v2SaxWriter create(Schema schema, Hl7v2RepConfiguration config, Writer writer) {
        return new Hl7v2SaxWriter(schema, config, writer);
    }
}
