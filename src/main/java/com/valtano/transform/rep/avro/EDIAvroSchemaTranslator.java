/*
 * Extends the expression-based Avro schema translator so that field, record, enum and primitive
 * schemas also copy EDI metadata onto their ElemNode. The metadata comes from Avro JSON properties
 * under the "talend.edi.*" keys: element type, element reference, syntax rules, data type and
 * decimal scale. The element type picks the node's EDI kind and, for plain elements, its data type
 * and format. Loop schemas are always treated as inline records.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.eclipse.core.resources.IContainer;
import org.talend.transform.schema.SchemaEDIConstants;
import org.talend.transform.schema.SchemaEDIConstants.EDIDataType;
import org.talend.transform.schema.SchemaEDIConstants.EDIElementType;

public abstract class EDIAvroSchemaTranslator extends ExpressionAvroSchemaTranslator {

    public EDIAvroSchemaTranslator(RuntimeEngineInternal rtEngine,
            IContainer workspace,
            TreeActionComposite action,
            AvroSchemaTranslator.Listener listener,
            Schema[] useOptions) {
        super(rtEngine, workspace, action, listener, useOptions);
    }

    @Override
    protected boolean setFieldProps(ElemNode elemNode, Field field) {
        boolean changed = false;
        // The non-short-circuit |= makes sure the EDI setter runs even when the parent setter
        // already reported a change.
        changed |= super.setFieldProps(elemNode, field);
        changed |= setEDIElemProps(elemNode, field);
        return changed;
    }

    @Override
    protected void setRecordProps(ElemNode elemNode, Schema avroSchema, String parentNamespace) {
        super.setRecordProps(elemNode, avroSchema, parentNamespace);
        // The record, enum and primitive hooks return nothing, so the change flag from
        // setEDIElemProps is dropped here.
        setEDIElemProps(elemNode, avroSchema);
    }

    @Override
    protected void setEnumProps(ElemNode elemNode, Schema avroSchema, String parentNamespace) {
        super.setEnumProps(elemNode, avroSchema, parentNamespace);
        setEDIElemProps(elemNode, avroSchema);
    }

    @Override
    protected void setPrimitiveProps(ElemNode elemNode, Schema avroSchema, String parentNamespace) {
        super.setPrimitiveProps(elemNode, avroSchema, parentNamespace);
        setEDIElemProps(elemNode, avroSchema);
    }

    @Override
    protected boolean isInlineRecord(Schema avroSchema) {

        // Both loop kinds are inlined whatever the parent would decide; a schema with no EDI type
        // property yields null and falls through to the parent.
        EDIElementType et = getEDIElemType(avroSchema);
        if ((EDIElementType.LOOP == et) || (EDIElementType.LOOP_OPT_FIRST_SEG == et)) {
            return true;
        } else {
            return super.isInlineRecord(avroSchema);
        }
    }

    protected boolean setEDIElemProps(ElemNode elemNode, JsonProperties schemaProps) {
        boolean changed = false;

        // All three setters always run, and the result is true if any of them updated the node.
        changed |= setEDIElemType(elemNode, schemaProps);
        changed |= setEDIElemRef(elemNode, schemaProps);
        changed |= setEDISyntaxRules(elemNode, schemaProps);
        return changed;
    }

    protected boolean setEDIElemType(ElemNode elemNode, JsonProperties schemaProps) {
        boolean changed = false;

        EDIElementType ediElemType = getEDIElemType(schemaProps);
        // Without an element type property, neither the node's EDI kind nor its data type and
        // format are touched.
        if (ediElemType == null) {
            return false;
        }

        Integer nodeType = getNodeType(ediElemType, elemNode, schemaProps);
        // The node is written only when its kind differs, so the returned flag marks a real
        // update.
        if (elemNode.getEdiElemType() != nodeType) {
            elemNode.setEdiElemType(nodeType);
            changed = true;
        }

        // data types and formats only apply to plain elements
        if (nodeType == ElemNode.EDI_ELEM_ELEM) {
            // A missing data type property leaves the node's data type and format as they were.
            EDIDataType edidataType = getEDIDataType(schemaProps);
            if (edidataType != null) {
                switch (edidataType) {
                case N:
                case R:
                    // N and R share one numeric data type and the default format.
                    elemNode.setDataType(22);
                    elemNode.setDataFormat(ElemNode.DF_DEFAULT);
                    // The scale is 0 when the property is absent, and only a positive scale is
                    // written. For example, "2" sets two decimal positions, while "0" keeps
                    // whatever the node already had.
                    int scale = getEDIDecimalScale(schemaProps);
                    if (scale > 0) {
                        elemNode.setDecimalPositions(scale);
                    }
                    break;
                case DT:
                    elemNode.setDataType(31);
                    // Only a date with a max size of exactly 6 gets the YYMMDD format; any other
                    // size uses the default.
                    if (elemNode.getMaxSize() == 6) {
                        elemNode.setDataFormat(ElemNode.DF_DATE_YYMMDD);
                    } else {
                        elemNode.setDataFormat(ElemNode.DF_DEFAULT);
                    }
                    break;
                case TM:
                    elemNode.setDataType(32);
                    elemNode.setDataFormat(ElemNode.DF_DEFAULT);
                    // The format follows max size: 6 gives HHMMSS, 7 or 8 give HHMMSSDD, and any
                    // other size keeps the default.
                    if (elemNode.getMaxSize() == 6) {
                        elemNode.setDataFormat(ElemNode.DF_TIME_HHMMSS);
                    } else if (elemNode.getMaxSize() == 7) {
                        elemNode.setDataFormat(ElemNode.DF_TIME_HHMMSSDD);
                    } else if (elemNode.getMaxSize() == 8) {
                        elemNode.setDataFormat(ElemNode.DF_TIME_HHMMSSDD);
                    } else {
                        elemNode.setDataFormat(ElemNode.DF_DEFAULT);
                    }
                    break;
                // Other EDI data types leave the node's data type and format unchanged.
                default:
                    break;
                }
            }
        }

        return changed;
    }

    /**
     * Maps the schema's EDI element type to the matching ElemNode constant; any type not listed
     * here becomes a plain element. Subclasses may override it to use the node or the properties.
     */
    protected Integer getNodeType(EDIElementType ediElemType, ElemNode elemNode, JsonProperties schemaProps) {
        Integer nodeType;

        switch (ediElemType) {
        case TRANSACTION:
            nodeType = ElemNode.EDI_ELEM_TRANSACTION;
            break;
        case SEGMENT:
            nodeType = ElemNode.EDI_ELEM_SEGMENT;
            break;
        case COMPOSITE:
            nodeType = ElemNode.EDI_ELEM_COMPOSITE;
            break;
        case LOOP:
            nodeType = ElemNode.EDI_ELEM_LOOP;
            break;
        case LOOP_OPT_FIRST_SEG:
            nodeType = ElemNode.EDI_ELEM_LOOP_OPT_FIRST_SEG;
            break;
        default:
            nodeType = ElemNode.EDI_ELEM_ELEM;
        }
        return nodeType;
    }

    private boolean setEDIElemRef(ElemNode elemNode, JsonProperties schemaProps) {
        String ref = getEDIElemRef(schemaProps);
        // A missing property keeps the existing reference, and an equal value reports no change.
        if (ref != null && !ref.equals(elemNode.getEdiElemRef())) {
            elemNode.setEdiElemRef(ref);
            return true;
        }
        return false;
    }

    private boolean setEDISyntaxRules(ElemNode elemNode, JsonProperties schemaProps) {
        String syntaxRules = getEDISyntaxRules(schemaProps);
        // Same rule as the reference: null keeps the current rules and an equal string is not
        // rewritten.
        if (syntaxRules != null && !syntaxRules.equals(elemNode.getEdiSyntaxRules())) {
            elemNode.setEdiSyntaxRules(syntaxRules);
            return true;
        }
        return false;
    }

    private String getEDIElemRef(JsonProperties jsonProperties) {
        return jsonProperties.getProp("talend.edi.element.ref");
    }

    private EDIElementType getEDIElemType(JsonProperties jsonProperties) {
        String typeStr = jsonProperties.getProp("talend.edi.element.type");
        // Enum valueOf throws IllegalArgumentException if the text is not exactly a constant name.
        return typeStr == null ? null : EDIElementType.valueOf(typeStr);
    }

    private EDIDataType getEDIDataType(JsonProperties jsonProperties) {
        String typeStr = jsonProperties.getProp("talend.edi.data.type");
        return typeStr == null ? null : EDIDataType.valueOf(typeStr);
    }

    private int getEDIDecimalScale(JsonProperties jsonProperties) {
        String typeStr = jsonProperties.getProp("talend.edi.decimal.scale");
        // Integer.valueOf throws NumberFormatException on non-numeric text; absence maps to 0,
        // which the caller treats as "no scale".
        return typeStr == null ? 0 : Integer.valueOf(typeStr);
    }

    private String getEDISyntaxRules(JsonProperties jsonProperties) {
        return jsonProperties.getProp("talend.edi.syntax.rules");
    }

}
