/*
 * Builds Avro schemas for COBOL-backed elements on top of the base exporter. Primitive schemas get
 * cobol custom properties for decimal encoding, sign placement, blank-when-zero and level-88 value
 * lists. Packed decimals get a precision derived from their byte size. Elements whose
 * set-element-property is the iteration-count kind become arrays rather than optionals, and the
 * referenced count element's identifying path is recorded under talend.cobol.odo.object. Each
 * override handles only its COBOL case and otherwise delegates to the superclass, which decides
 * when these hooks run.
 */
package com.valtano.transform.exporting;

import com.valtano.base.BaseNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.functions.SetElemPropNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.ElemNode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.apache.avro.SchemaBuilder.ArrayBuilder;
import org.apache.avro.SchemaBuilder.PropBuilder;
import org.talend.transform.avro.AvroSchemaCobolUtils;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.schema.SchemaCobolConstants.CobolDecimalSignLocation;
import org.talend.transform.schema.SchemaCobolConstants.CobolDecimalType;

public class CobolExporterAvro extends ExporterAvroBase {

    @Override
    public <B extends PropBuilder<B>> void setPrimitiveProps(PropBuilder<B> pb, RuntimeElemNode tdmNode,
                                                             Type type, boolean isTopLevel) {
        // The base properties are written first, so the COBOL properties are added afterwards onto
        // the same builder.
        super.setPrimitiveProps(pb, tdmNode, type, isTopLevel);
        setCobolCustomProps(this, pb, tdmNode);
    }

    /**
     * Static and taking the exporter as a parameter, so any ExporterAvroBase can apply the same
     * COBOL tagging. Only data type 22 receives decimal properties, while the level-88 check below
     * applies to every data type.
     */
    public static <B extends PropBuilder<B>> void setCobolCustomProps(ExporterAvroBase exporter,
                                                                      PropBuilder<B> pb,
                                                                      RuntimeElemNode tdmNode) {
        switch (tdmNode.getDataType()) {
        case 22:
            // Chooses the decimal type plus any sign flag from the data format. Formats not listed
            // here, DF_DEC_BWZ among them, fall to the default and are tagged DISPLAY.
            switch (tdmNode.getDataFormat()) {
            case ElemNode.DF_DEC_PACKED:
                exporter.setCustomProp(pb, "talend.cobol.decimal.type",
                                       CobolDecimalType.PACKED.toString());
                break;
            case ElemNode.DF_DEC_ZONED:
            case ElemNode.DF_DEC_ZONED_BWZ:
                exporter.setCustomProp(pb, "talend.cobol.decimal.type",
                                       CobolDecimalType.ZONED.toString());
                break;
            case ElemNode.DF_DEC_PACKED_SIGNED:
                exporter.setCustomProp(pb, "talend.cobol.decimal.type",
                                       CobolDecimalType.PACKED.toString());
                // Packed signed is the only packed format that also carries talend.cobol.signed.
                exporter.setCustomProp(pb, "talend.cobol.signed", ExporterAvroBase.TRUE);
                break;
            case ElemNode.DF_DEC_ZONED_LEADING:
            case ElemNode.DF_DEC_ZONED_LEADING_BWZ:
                exporter.setCustomProp(pb, "talend.cobol.decimal.type",
                                       CobolDecimalType.ZONED.toString());
                exporter.setCustomProp(pb, "talend.cobol.sign.overpunch",
                                       CobolDecimalSignLocation.LEADING.name());
                break;
            case ElemNode.DF_DEC_ZONED_LEADING_SEP:
            case ElemNode.DF_DEC_ZONED_LEADING_SEP_BWZ:
                exporter.setCustomProp(pb, "talend.cobol.decimal.type",
                                       CobolDecimalType.ZONED.toString());
                exporter.setCustomProp(pb, "talend.cobol.sign.separate",
                                       CobolDecimalSignLocation.LEADING.toString());
                break;
            case ElemNode.DF_DEC_ZONED_TRAILING_SEP:
            case ElemNode.DF_DEC_ZONED_TRAILING_SEP_BWZ:
                exporter.setCustomProp(pb, "talend.cobol.decimal.type",
                                       CobolDecimalType.ZONED.toString());
                exporter.setCustomProp(pb, "talend.cobol.sign.separate",
                                       CobolDecimalSignLocation.TRAILING.toString());
                break;
            default:
                exporter.setCustomProp(pb, "talend.cobol.decimal.type",
                                       CobolDecimalType.DISPLAY.toString());
                break;
            }
            // This switch runs independently of the one above, so a format can gain
            // blank-when-zero on top of its decimal type. For example,
            // DF_DEC_ZONED_LEADING_SEP_BWZ ends up with ZONED, a LEADING separate sign and
            // blank.when.zero set to TRUE.
            switch (tdmNode.getDataFormat()) {
            case ElemNode.DF_DEC_BWZ:
            case ElemNode.DF_DEC_ZONED_BWZ:
            case ElemNode.DF_DEC_ZONED_LEADING_BWZ:
            case ElemNode.DF_DEC_ZONED_LEADING_SEP_BWZ:
            case ElemNode.DF_DEC_ZONED_TRAILING_SEP_BWZ:
                exporter.setCustomProp(pb, "talend.cobol.blank.when.zero", ExporterAvroBase.TRUE);
                break;
            }
            break;
        default:
            break;
        }
        // Enum nodes get their level-88 list regardless of data type.
        if (tdmNode.isEnum()) {
            exporter.setCustomProp(pb, "talend.cobol.level88", serCobolLevel88(tdmNode));
        }
    }

    /**
     * Maps each child's description to its name, in child order, and serialises the map. Children
     * lacking either a name or a description are skipped. With duplicate descriptions, the later
     * child's name wins but keeps the first one's position in the LinkedHashMap.
     */
    public static String serCobolLevel88(RuntimeElemNode tdmNode) {
        // We assume tdmNode is of type Enum here
        // Check at the call places
        Map<String, String> descriptionToName = new LinkedHashMap<>();
        for (int i = 0; i < tdmNode.getReadOnlyChildCount(); i++) {
            // Each child is cast to RuntimeElemNode, so children of any other type would throw
            // here.
            RuntimeElemNode valueNode = (RuntimeElemNode) tdmNode.getReadOnlyChildAt(i);
            if (valueNode.getName() != null && valueNode.getDescription() != null) {
                descriptionToName.put(valueNode.getDescription(), valueNode.getName());
            }
        }
        return AvroSchemaCobolUtils.serCobolLevel88(descriptionToName);
    }

    @Override
    public ArrayBuilder<Schema> setArrayProps(ArrayBuilder<Schema> ab, RuntimeElemNode tdmNode) {

        // A max-occurs of -1 only warns when the node sits at least two levels below the root,
        // meaning neither it nor its parent is a root. Either way the base array properties are
        // still applied.
        if ((tdmNode.getOccurMaxTimes() == -1) && !tdmNode.isRoot()
                && !tdmNode.getParentBaseNode().isRoot()) {
            warnError(tdmNode, Messages.getInvalidOccursMaxTimes(tdmNode));
        }

        return super.setArrayProps(ab, tdmNode);
    }

    @Override
    protected Schema setDecimalProps(Schema schema, RuntimeElemNode tdmNode) {
        // Only packed formats with a positive minimum size take this path; every other decimal is
        // handled by the base class.
        if ((tdmNode.getMinSize() > 0)
                && ((tdmNode.getDataFormat() == ElemNode.DF_DEC_PACKED_SIGNED)
                        || (tdmNode.getDataFormat() == ElemNode.DF_DEC_PACKED))) {
            /*
             * When the size is calculated based on Cobol field's size in file, we can not know
             * whether it is signed or not(signed always takes one more digit), so here we
             * calculate the precision based on Cobol's maximum size which is not signed.
             */
            AvroSchemaUtils.setCustomDecimalPrecision(schema, tdmNode.getMinSize() * 2 - 1);
            // Two digits per byte minus one gives the precision: a 4-byte packed field yields 4 *
            // 2 - 1 = 7 digits. The scale comes straight from the node's decimal positions.
            AvroSchemaUtils.setCustomDecimalScale(schema, tdmNode.getDecimalPositions());
            return schema;
        } else {
            return super.setDecimalProps(schema, tdmNode);
        }
    }

    @Override
    protected Schema wrapAsOptional(RuntimeElemNode tdmNode, Schema schema) {
        // If the property is LoopCountProvider, we won't generate optional element.
        if (getSetElemPropProperty(tdmNode) == SetElemPropNode.PROP_ITER_COUNT) {
            // An iteration-count element is wrapped as an array instead of a nullable optional, so
            // its repetitions can be driven by the count.
            return super.wrapAsArray(tdmNode, schema);
        }
        return super.wrapAsOptional(tdmNode, schema);
    }

    @Override
    protected boolean needToStoreSetElemPropExpr(int setElemPty, RuntimeElemNode tdmNode,
                                                 Type type) {
        // For optional, non-array nodes with an iteration-count property, the decision is taken
        // here and never reaches the base class. The expression is kept only when the schema type
        // is ARRAY.
        if ((setElemPty == SetElemPropNode.PROP_ITER_COUNT) && tdmNode.isOptional(true)
                && !tdmNode.isArray()) {
            // We need to store expression if tdmNode
            // will be generated as Avro Array
            if (type == Type.ARRAY) {
                return true;
            }
            return false;
        }
        return super.needToStoreSetElemPropExpr(setElemPty, tdmNode, type);
    }

    @Override
    protected <B extends PropBuilder<B>> void storeSetElemPropExpression(PropBuilder<B> pb,
                                                                         RuntimeElemNode tdmNode,
                                                                         int setElemPty) {
        // For SetElemPropNode with Loop Count Provider
        // The property may be a boolean expression
        // but we store the Loop-count-provider object only
        // because it is what we really need in later process
        if (setElemPty == SetElemPropNode.PROP_ITER_COUNT) {
            // The object path is written only when a referenced count element can be resolved. The
            // base storing below runs in every case.
            RuntimeElemNode lcpObject = this.getLoopCountProviderObject(tdmNode);
            if (lcpObject != null) {
                setCustomProp(pb, "talend.cobol.odo.object",
                              lcpObject.getIdentifyingPath());
            }
        }
        super.storeSetElemPropExpression(pb, tdmNode, setElemPty);
    }

    /**
     * Assumes the node has a UTIL_EXPR expression whose function is a SetElemPropNode; otherwise
     * the cast or dereference fails. It follows the child at the function's value-property index.
     * It returns the referenced element only when that child has exactly one child and that child
     * is a reference node; otherwise it returns null.
     */
    protected RuntimeElemNode getLoopCountProviderObject(RuntimeElemNode tdmNode) {
        ExprNode exprNode = tdmNode.getExpr(ElemNode.UTIL_EXPR);
        SetElemPropNode setElemProp = (SetElemPropNode) exprNode.getFunc();
        ExprNode lcpExpr = (ExprNode) exprNode.getReadOnlyChildAt(setElemProp.getValueProperty());
        if (lcpExpr.getReadOnlyChildCount() == 1) {
            BaseNode child = lcpExpr.getReadOnlyChildAt(0);
            if (child instanceof ExprRefCommonNode) {
                return (RuntimeElemNode) ((ExprRefCommonNode) child)
                        .getReferencedNode();
            }
        }
        return null;
    }

    @Override
    public boolean requiresExpressions(RuntimeElemNode tdmNode) {
        // Unconditionally true, so this exporter always asks for expressions whatever the node.
        return true;
    }

}
