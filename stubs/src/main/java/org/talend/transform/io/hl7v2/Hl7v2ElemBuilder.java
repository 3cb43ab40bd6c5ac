// Stand-in for the maker's IO library (org.talend.transform.io.hl7v2), which can't be had; written from this project's callers.
package org.talend.transform.io.hl7v2;

import org.apache.avro.Schema;
import org.talend.transform.io.edi.model.EdiNode;
import org.talend.transform.io.edi.model.EdiSchemaToModel;

/**
 * Builds the segment model of an HL7 v2 structure: the message, its groups (Loop-*), segments,
 * fields, components and subcomponents (fields and components with parts are composites).
 */
public class Hl7v2ElemBuilder {

    private final Schema _schema;

    public Hl7v2ElemBuilder(Schema schema) {
        _schema = schema;
    }

    public EdiNode build() {
        return new EdiSchemaToModel().asLoop(_schema);
    }
}
