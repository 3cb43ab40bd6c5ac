package com.valtano.transform.exporting;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.rep.json.JsonRepNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.JsonRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.StructNode;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;

public class JsonExporterAvro extends ExporterAvroBase {

    // For JSON, unnamed SEQ and ALT nodes occurring at most once are not
    // represented as records in the avro schema; their children are added
    // directly to the enclosing record or union instead.

    @Override
    protected SchemaBuilder.FieldAssembler<Schema> addFieldSchema(RuntimeElemNode tdmParentNode, RuntimeElemNode tdmChildNode,
            SchemaBuilder.FieldAssembler<Schema> fa, List<String> fieldNames) {
        // Flattening happens only when not exporting for import, for group type 1, invisible, with
        // max occurs exactly 1. A repeating unnamed sequence keeps its own record.
        if (!isForImport()
                && 1 == tdmChildNode.getGroupType()
                && !tdmChildNode.isVisible()
                && 1 == tdmChildNode.getOccurMaxTimes()) {
            // Unnamed sequence: add its children as fields of the parent
            for (int i = 0; i < tdmChildNode.getReadOnlyChildCount(); i++) {
                RuntimeElemNode tdmGrandChildNode = (RuntimeElemNode)tdmChildNode.getReadOnlyChildAt(i);
                // Skip unrolled child
                if (tdmGrandChildNode instanceof MapElemNode && ((MapElemNode) tdmGrandChildNode).isUnrolledOrSplit()) {
                    continue;
                }
                fa = super.addFieldSchema(tdmParentNode, tdmGrandChildNode, fa, fieldNames);
            }
            return fa;
        }
        return super.addFieldSchema(tdmParentNode, tdmChildNode, fa, fieldNames);
    }

    @Override
    protected SchemaBuilder.UnionAccumulator<Schema> addAltSchema(RuntimeElemNode tdmAltNode,
            SchemaBuilder.UnionAccumulator<Schema> acc, Map<String, RuntimeElemNode> altSchemas) {
        // Same rule as for sequences, here for group type 2: each child becomes its own branch of
        // the enclosing union.
        if (!isForImport()
                && 2 == tdmAltNode.getGroupType()
                && !tdmAltNode.isVisible()
                && 1 == tdmAltNode.getOccurMaxTimes()) {
            // Unnamed choice: add its children as alternatives of the union
            for (int i = 0; i < tdmAltNode.getReadOnlyChildCount(); i++) {
                RuntimeElemNode tdmGrandChildNode = (RuntimeElemNode)tdmAltNode.getReadOnlyChildAt(i);
                // Skip unrolled child
                if (tdmGrandChildNode instanceof MapElemNode && ((MapElemNode) tdmGrandChildNode).isUnrolledOrSplit()) {
                    continue;
                }
                acc = super.addAltSchema(tdmGrandChildNode, acc, altSchemas);
            }
            return acc;
        }
        return super.addAltSchema(tdmAltNode, acc, altSchemas);
    }

    @Override
    protected <B extends SchemaBuilder.PropBuilder<B>> void setRepresentationCustomProps(SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode) {
        super.setRepresentationCustomProps(pb, tdmNode);

        // to determine if the node's data is matching, take node's rep if exists, if not, take 'effective' one
        boolean isMatching = false;
        StructNode structNode = tdmNode.getStructNode();
        RepRuntime repRuntime = tdmNode.getEffectiveRep();
        if (repRuntime instanceof JsonRepRuntimeImpl) {
            isMatching = ((JsonRepRuntimeImpl) repRuntime).isMatching();
        }
        // if a repNode exists, it has priority over 'effectiveRep'
        if (structNode != null) {
            JsonRepNode jsonRepNode = (JsonRepNode) structNode.getRepByType(NodeTypeNumbers.REP_JSON);
            isMatching = jsonRepNode == null
                    ? isMatching
                    : jsonRepNode.isMatching();
        }

        // The property is written only when true. Its absence means not matching.
        if (isMatching) {
            setCustomProp(pb, "talend.json.matching", Boolean.TRUE.toString());
        }

    }

    @Override
    public boolean requiresExpressions(RuntimeElemNode tdmNode) {
        return true;
    }

}
