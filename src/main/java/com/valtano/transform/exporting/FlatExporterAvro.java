/*
 * Builds Avro schema properties for flat (delimited or positional) representations by extending
 * the base Avro exporter's property hooks. Each record, enum, fixed and primitive schema gets the
 * node's delimiter, offset, column, quoting and namespace settings as `talend.flat.*` custom
 * properties. Field builders get these only for choice nodes. The delimited runtime captured in
 * `exportProlog` decides whether COBOL-style properties and byte-size-based decimal precision
 * apply, so the prolog must run before those hooks.
 */
package com.valtano.transform.exporting;

import com.valtano.transform.rep.RepHandlerStructs;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.schema.SchemaExternalConstants;
import org.talend.transform.schema.SchemaFlatConstants;

public class FlatExporterAvro extends ExporterAvroBase {

    /**
     * Set only in `exportProlog` and read by `setPrimitiveProps` and `setDecimalProps`; it stays
     * null until the prolog has run.
     */
    private DelimitedRepRuntimeImpl _flatRep;

    @Override
    protected void exportProlog(RuntimeElemNode tdmNode, SchemaExternalConstants.Representation uniRep,
            RepRuntime repRuntime) {
        // The cast throws `ClassCastException` if the runtime is not delimited. The field is
        // assigned before delegating so it is already in place for whatever the base prolog does
        // next.
        _flatRep = (DelimitedRepRuntimeImpl) repRuntime;
        super.exportProlog(tdmNode, uniRep, repRuntime);
    }

    @Override
    public <B extends SchemaBuilder.PropBuilder<B>> void setRecordProps(
            SchemaBuilder.PropBuilder<B> pb, RuntimeElemNode tdmNode) {
        super.setRecordProps(pb, tdmNode);
        setFlatProperties(pb, tdmNode);
    }

    @Override
    public <B extends SchemaBuilder.PropBuilder<B>> void setEnumProps(
            SchemaBuilder.PropBuilder<B> pb, RuntimeElemNode tdmNode) {
        super.setEnumProps(pb, tdmNode);
        setFlatProperties(pb, tdmNode);
    }

    @Override
    public <B extends SchemaBuilder.PropBuilder<B>> void setFixedProps(
            SchemaBuilder.PropBuilder<B> pb, RuntimeElemNode tdmNode) {
        super.setFixedProps(pb, tdmNode);
        setFlatProperties(pb, tdmNode);
    }

    @Override
    public <B extends SchemaBuilder.PropBuilder<B>> void setPrimitiveProps(
            SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode, Schema.Type type, boolean isTopLevel) {
        super.setPrimitiveProps(pb, tdmNode, type, isTopLevel);
        // COBOL custom properties are added before the generic flat ones, and only for COBOL-like
        // runtimes.
        if (_flatRep.isCobolLike()) {
            CobolExporterAvro.setCobolCustomProps(this, pb, tdmNode);
        }
        setFlatProperties(pb, tdmNode);
    }

    @Override
    protected void setFieldProps(SchemaBuilder.FieldBuilder<Schema> fb, RuntimeElemNode tdmNode) {
        super.setFieldProps(fb, tdmNode);
        // On field builders only choice nodes receive flat properties; every other field gets none
        // here.
        if (tdmNode.isChoice()) {
            setFlatProperties(fb, tdmNode);
        }
    }

    /**
     * Each property is written only when the node carries a meaningful value, so absent settings
     * leave no key in the schema.
     */
    private <B extends SchemaBuilder.PropBuilder<B>> void setFlatProperties(
            SchemaBuilder.PropBuilder<B> pb, RuntimeElemNode tdmNode) {
        if (tdmNode.getDelimInitiator() != null) {
            setCustomProp(pb, "talend.flat.initiator", tdmNode.getDelimInitiator());
        }
        if (tdmNode.getDelimTerminator() != null) {
            setCustomProp(pb, "talend.flat.terminator", tdmNode.getDelimTerminator());
        }
        // The include flags are emitted only when true, as the string "true"; a false flag writes
        // nothing.
        if (tdmNode.isDelimIncludeInitiator()) {
            setCustomProp(pb, "talend.flat.include.initiator", Boolean.TRUE.toString());
        }
        if (tdmNode.isDelimIncludeTerminator()) {
            setCustomProp(pb, "talend.flat.include.terminator", Boolean.TRUE.toString());
        }
        // Any non-zero offset is written, negative values included, whereas the column below is
        // written only when strictly positive.
        if (tdmNode.getStartOffset() != 0) {
            setCustomProp(pb, "talend.flat.offset", Integer.toString(tdmNode.getStartOffset()));
        }
        if (tdmNode.getColumn() > 0) {
            setCustomProp(pb, "talend.flat.column", Integer.toString(tdmNode.getColumn()));
        }
        if (tdmNode.getDelimRelease() != null) {
            setCustomProp(pb, "talend.flat.release", tdmNode.getDelimRelease());
        }
        // Only the required-quotes and optional-quotes handler names map to a quote-handling
        // value; any other handler name adds no property.
        if (tdmNode.getRepHandlerStruct() != null) {
            String repHandlerName = tdmNode.getRepHandlerStruct().getName();
            if (RepHandlerStructs.REQUIRED_QUOTES.equals(repHandlerName)) {
                setCustomProp(pb, "talend.flat.quote.handling",
                        SchemaFlatConstants.QuoteHandling.REQUIRED.name());
            } else if (RepHandlerStructs.OPTIONAL_QUOTES.equals(repHandlerName)) {
                setCustomProp(pb, "talend.flat.quote.handling",
                        SchemaFlatConstants.QuoteHandling.OPTIONAL.name());
            }
        }
        String namespaceUri = tdmNode.getNamespaceUriForRuntime();
        // The namespace and qname are written together, and only when a namespace exists and
        // differs from the flat representation's own URI.
        if (namespaceUri != null && !namespaceUri.equals("urn:valtano:rep:flat")) {
            setCustomProp(pb, "talend.flat.namespace.uri", namespaceUri, true);
            setCustomProp(pb, "talend.flat.qname", tdmNode.getName());

        }
    }

    @Override
    protected Schema setDecimalProps(Schema schema, RuntimeElemNode tdmNode) {
        // COBOL-like numeric formats: precision derived from the byte size
        if (_flatRep.isCobolLike() && tdmNode.getMinSize() > 0
                && (tdmNode.getDataFormat() == ElemNode.DF_DEC_PACKED_SIGNED
                        || tdmNode.getDataFormat() == ElemNode.DF_DEC_PACKED)) {
            // Precision is twice the byte size minus one, so a 4-byte packed field gets precision
            // 7. The scale comes from the node's decimal positions.
            AvroSchemaUtils.setCustomDecimalPrecision(schema, (tdmNode.getMinSize() * 2 - 1));
            AvroSchemaUtils.setCustomDecimalScale(schema, tdmNode.getDecimalPositions());
            return schema;
        } else {
            // Non-COBOL runtimes, zero or negative sizes, and non-packed formats fall back to the
            // base decimal handling.
            return super.setDecimalProps(schema, tdmNode);
        }
    }

    @Override
    public boolean requiresExpressions(RuntimeElemNode tdmNode) {
        // Returns true for every node regardless of its content.
        return true;
    }

}
