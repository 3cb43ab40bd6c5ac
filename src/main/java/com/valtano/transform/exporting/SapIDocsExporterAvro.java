/*
 * Produces Avro schemas for SAP IDoc structures. When the root is a map node, its map is validated
 * first, then the base export runs. Record, enum, fixed and primitive schemas each receive the
 * base properties plus the node's delimiter initiator, written under the same key the flat
 * exporter uses. No other delimiter setting is exported.
 */
package com.valtano.transform.exporting;

import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;

public class SapIDocsExporterAvro extends ExporterAvroBase {

    @Override
    public Schema export(RuntimeElemNode tdmNode, RepRuntime repRuntime) throws ExporterAvroException {
        // Validation runs only for map nodes, before any schema is built; other node types go
        // straight to the base export.
        if (tdmNode instanceof MapElemNode) {
            ((MapElemNode) tdmNode).getMapNode().uiValidate(8);
        }
        return super.export(tdmNode, repRuntime);
    }

    @Override
    public <B extends SchemaBuilder.PropBuilder<B>> void setRecordProps(SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode) {
        super.setRecordProps(pb, tdmNode);
        setSapIDocsProperties(pb, tdmNode);
    }

    @Override
    public <B extends SchemaBuilder.PropBuilder<B>> void setEnumProps(SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode) {
        super.setEnumProps(pb, tdmNode);
        setSapIDocsProperties(pb, tdmNode);
    }

    @Override
    public <B extends SchemaBuilder.PropBuilder<B>> void setFixedProps(SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode) {
        super.setFixedProps(pb, tdmNode);
        setSapIDocsProperties(pb, tdmNode);
    }

    @Override
    public <B extends SchemaBuilder.PropBuilder<B>> void setPrimitiveProps(SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode, Schema.Type type, boolean isTopLevel) {
        super.setPrimitiveProps(pb, tdmNode, type, isTopLevel);
        setSapIDocsProperties(pb, tdmNode);
    }

    /**
     * Only the initiator is exported; terminators, offsets and quoting are not written for this
     * representation.
     */
    private <B extends SchemaBuilder.PropBuilder<B>> void setSapIDocsProperties(
            SchemaBuilder.PropBuilder<B> pb, RuntimeElemNode tdmNode) {
        if (tdmNode.getDelimInitiator() != null) {
            setCustomProp(pb, "talend.flat.initiator", tdmNode.getDelimInitiator());
        }
    }

}
