/*
 * Extends the base Avro exporter for X12 EDI structures. It adds EDI custom properties to record,
 * enum, fixed and primitive schemas, and it flattens hidden choice groups into their parent
 * record. Each props override runs the base implementation first and adds the EDI properties after
 * it. A node whose EDI element type code matches none of the known constants gets no EDI
 * properties.
 */
package com.valtano.transform.exporting;

import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.ElemNode;

import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.schema.SchemaEDIConstants;

public class X12ExporterAvro extends ExporterAvroBase {

    public X12ExporterAvro() {
    }

    @Override
    public <B extends SchemaBuilder.PropBuilder<B>> void setRecordProps(SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode) {
        super.setRecordProps(pb, tdmNode);
        setEDICustomProps(pb, tdmNode);
    }

    @Override
    public <B extends SchemaBuilder.PropBuilder<B>> void setEnumProps(SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode) {
        super.setEnumProps(pb, tdmNode);
        setEDICustomProps(pb, tdmNode);
    }

    @Override
    public <B extends SchemaBuilder.PropBuilder<B>> void setFixedProps(SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode) {
        super.setFixedProps(pb, tdmNode);
        setEDICustomProps(pb, tdmNode);
    }

    @Override
    public <B extends SchemaBuilder.PropBuilder<B>> void setPrimitiveProps(SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode, Schema.Type type, boolean isTopLevel) {
        super.setPrimitiveProps(pb, tdmNode, type, isTopLevel);
        setEDICustomProps(pb, tdmNode);
    }

    /**
     * Writes the element type, the reference and the syntax rules as read from the node. For two
     * data type codes it also writes the EDI data type.
     */
    private <B extends SchemaBuilder.PropBuilder<B>> void setEDICustomProps(SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode) {
        SchemaEDIConstants.EDIElementType ediElemType = getEdiElemType(tdmNode.getEdiElemType());
        if (ediElemType != null) {
            setCustomProp(pb, "talend.edi.element.type", ediElemType.toString());
            setCustomProp(pb, "talend.edi.element.ref", tdmNode.getEdiElemRef());
            setCustomProp(pb, "talend.edi.syntax.rules", tdmNode.getEdiSyntaxRules());

            switch (tdmNode.getDataType()) {
            // Data type code 22 is written as EDI data type R. It also gets a decimal scale, but
            // only when the node has a positive number of decimal positions: for example, 2
            // positions gives talend.edi.decimal.scale "2".
            case 22:

                setCustomProp(pb, "talend.edi.data.type", SchemaEDIConstants.EDIDataType.R.toString());

                if (tdmNode.getDecimalPositions() > 0) {
                    setCustomProp(pb, "talend.edi.decimal.scale",
                            Integer.toString(tdmNode.getDecimalPositions()));
                }

                break;

            // Data type code 31 is written as EDI data type DT; any other code adds no data type
            // property.
            case 31:

                setCustomProp(pb, "talend.edi.data.type", SchemaEDIConstants.EDIDataType.DT.toString());
                break;

            default:
                break;
            }

        }
    }

    /**
     * Maps the ElemNode EDI element constants to the schema enum. Any other value returns null,
     * which makes setEDICustomProps skip all EDI properties.
     */
    public static SchemaEDIConstants.EDIElementType getEdiElemType(int ediElemType) {
        switch (ediElemType) {
        case ElemNode.EDI_ELEM_TRANSACTION:
            return SchemaEDIConstants.EDIElementType.TRANSACTION;
        case ElemNode.EDI_ELEM_SEGMENT:
            return SchemaEDIConstants.EDIElementType.SEGMENT;
        case ElemNode.EDI_ELEM_COMPOSITE:
            return SchemaEDIConstants.EDIElementType.COMPOSITE;
        case ElemNode.EDI_ELEM_LOOP:
            return SchemaEDIConstants.EDIElementType.LOOP;
        case ElemNode.EDI_ELEM_ELEM:
            return SchemaEDIConstants.EDIElementType.ELEMENT;
        case ElemNode.EDI_ELEM_PART:
            return SchemaEDIConstants.EDIElementType.PART;
        case ElemNode.EDI_ELEM_LOOP_OPT_FIRST_SEG:
            return SchemaEDIConstants.EDIElementType.LOOP_OPT_FIRST_SEG;
        default:
            return null;
        }
    }

    /**
     * Only a choice group that is not visible is flattened; visible choice groups and all other
     * nodes go through the base implementation.
     */
    @Override
    protected SchemaBuilder.FieldAssembler<Schema> addFieldSchema(RuntimeElemNode tdmParentNode,
            RuntimeElemNode tdmChildNode, SchemaBuilder.FieldAssembler<Schema> fa, List<String> fieldNames) {

        // The embedded elements of invisible group nodes are processed as
        // regular subfields of the parent record
        if (ElemNode.GROUP_CHOICE == tdmChildNode.getGroupType() && !tdmChildNode.isVisible()) {

            // Each child of the hidden group becomes its own field of the parent record, with a
            // name made unique against the names already in fieldNames.
            for (int i = 0; i < tdmChildNode.getReadOnlyChildCount(); i++) {
                RuntimeElemNode tdmGrandChildNode = (RuntimeElemNode) tdmChildNode.getReadOnlyChildAt(i);
                String fieldName = AvroSchemaUtils.uniqueFieldName(fieldNames, tdmGrandChildNode.getName());
                // The HPath builder is opened for the field before the child's schema is built and
                // closed before the default is set, so paths recorded while the schema is built
                // are placed under this field.
                getHPathBuilder().startField(fieldName);
                SchemaBuilder.FieldBuilder<Schema> fb = getFieldBuilder(fa, fieldName, tdmGrandChildNode);
                Schema childSchema = getFieldSchema(tdmGrandChildNode);
                // The group, not the grandchild, decides array and optional wrapping, so each
                // flattened field repeats or is nullable when the group is. The array wrap comes
                // first, so an optional wrap encloses the array.
                if (tdmChildNode.isArray()) {
                    childSchema = wrapAsArray(tdmGrandChildNode, childSchema);
                }
                if (tdmChildNode.isOptional(true)) {
                    childSchema = wrapAsOptional(tdmGrandChildNode, childSchema);
                }
                getHPathBuilder().endField();
                // The assembler returned after the default is set replaces fa, so the next field
                // is appended to it.
                fa = setDefault(tdmGrandChildNode, childSchema, fb.type(childSchema));
            }
            return fa;
        } else {
            return super.addFieldSchema(tdmParentNode, tdmChildNode, fa, fieldNames);
        }

    }

}
