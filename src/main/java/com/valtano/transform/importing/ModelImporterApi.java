/*
 * Translates a parsed model primitive type onto an element node. setPrimitiveType picks one
 * base-type setter by the type's concrete class, then applies each facet interface the type also
 * implements, such as length, fraction digits and enumeration. Each setter writes numeric
 * data-type codes onto the node, and for some dates and binaries a data format as well. The
 * enumeration step also changes the node's group type and adds one value child per entry, using
 * node-creation and insertion helpers inherited from the importer base.
 */
package com.valtano.transform.importing;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.EditorApi;
import com.valtano.transform.struct.ElemNode;

import org.talend.transform.parser.model.HasEnumeration;
import org.talend.transform.parser.model.HasFractionDigits;
import org.talend.transform.parser.model.HasLength;
import org.talend.transform.parser.model.HasTotalDigits;
import org.talend.transform.parser.model.ModelBinaryType;
import org.talend.transform.parser.model.ModelBooleanType;
import org.talend.transform.parser.model.ModelDateType;
import org.talend.transform.parser.model.ModelDecimalType;
import org.talend.transform.parser.model.ModelFloatType;
import org.talend.transform.parser.model.ModelIntegerType;
import org.talend.transform.parser.model.ModelPrimitiveType;
import org.talend.transform.parser.model.ModelStringType;

public class ModelImporterApi extends ImporterApi {

    /**
     * Passes the editor API and created-node action straight to the importer base, which supplies
     * the newElemNode and insertElem helpers used by setEnumeration.
     */
    public ModelImporterApi(final EditorApi api, final TreeActionComposite createdNodeAction) {
        super(api, createdNodeAction);
    }

    /**
     * The base-type chain is exclusive and ordered, so only the first matching class sets the data
     * type. A primitive of none of these classes keeps its existing data type but still receives
     * facets. The facet checks are independent of each other, so one type may pass several, and
     * they all run after the base type is set.
     */
    public void setPrimitiveType(final ElemNode elemNode, final ModelPrimitiveType dmType) {
        if (dmType instanceof ModelStringType) {
            setStringType(elemNode, (ModelStringType) dmType);
        } else if (dmType instanceof ModelIntegerType) {
            setIntegerType(elemNode, (ModelIntegerType) dmType);
        } else if (dmType instanceof ModelDecimalType) {
            setDecimalType(elemNode, (ModelDecimalType) dmType);
        } else if (dmType instanceof ModelDateType) {
            setDateType(elemNode, (ModelDateType) dmType);
        } else if (dmType instanceof ModelFloatType) {
            setFloatType(elemNode, (ModelFloatType) dmType);
        } else if (dmType instanceof ModelBooleanType) {
            setBooleanType(elemNode, (ModelBooleanType) dmType);
        } else if (dmType instanceof ModelBinaryType) {
            setBinaryType(elemNode, (ModelBinaryType) dmType);
        }

        if (dmType instanceof HasLength) {
            setLength(elemNode, (HasLength) dmType);
        }
        if (dmType instanceof HasTotalDigits) {
            setTotalDigits(elemNode, (HasTotalDigits) dmType);
        }
        if (dmType instanceof HasFractionDigits) {
            setFractionDigits(elemNode, (HasFractionDigits) dmType);
        }
        if (dmType instanceof HasEnumeration) {
            setEnumeration(elemNode, (HasEnumeration<?>) dmType);
        }
    }

    private void setStringType(final ElemNode elemNode, final ModelStringType dmType) {
        elemNode.setDataType(2);
    }

    /**
     * Starts from code 4 and replaces it only for byte sizes 1, 2, 4 and 8, choosing by
     * signedness. For example, a signed 2-byte integer yields 11 and an unsigned one yields 15,
     * while a 3-byte size keeps 4.
     */
    private void setIntegerType(final ElemNode elemNode, final ModelIntegerType dmType) {
        int type = 4;
        switch (dmType.getByteSize()) {
            case 1:
                type = dmType.isSigned() ? 10
                        : 14;
                break;
            case 2:
                type = dmType.isSigned() ? 11
                        : 15;
                break;
            case 4:
                type = dmType.isSigned() ? 12
                        : 16;
                break;
            case 8:
                type = dmType.isSigned() ? 13 : 13;
                break;
        }
        elemNode.setDataType(type);
    }

    private void setDecimalType(final ElemNode elemNode, final ModelDecimalType dmType) {
        elemNode.setDataType(22);
    }

    /**
     * Compares the format string exactly against a fixed list, so getFormat() must not be null
     * because equals is called on it. A format that matches none of them leaves the node's data
     * type and format unchanged. Several partial-date formats share data type 31 and are told
     * apart only by the data format set after it.
     */
    private void setDateType(final ElemNode elemNode, final ModelDateType dmType) {
        if (dmType.getFormat().equals("CCYY-MM-DDThh:mm:ss.sss")) {
            elemNode.setDataType(30);
        } else if (dmType.getFormat().equals("CCYY-MM-DD")) {
            elemNode.setDataType(31);
        } else if (dmType.getFormat().equals("hh:mm:ss.sss")) {
            elemNode.setDataType(32);
        } else if (dmType.getFormat().equals("CCYY")) {
            elemNode.setDataType(31);
            elemNode.setDataFormat(ElemNode.DF_DATE_CCYY);
        } else if (dmType.getFormat().equals("CCYYMM")) {
            elemNode.setDataType(31);
            elemNode.setDataFormat(ElemNode.DF_DATE_CCYY_MM);
        } else if (dmType.getFormat().equals("MM")) {
            elemNode.setDataType(31);
            elemNode.setDataFormat(ElemNode.DF_DATE_MM);
        } else if (dmType.getFormat().equals("MMDD")) {
            elemNode.setDataType(31);
            elemNode.setDataFormat(ElemNode.DF_DATE_MMDD);
        } else if (dmType.getFormat().equals("DD")) {
            elemNode.setDataType(31);
            elemNode.setDataFormat(ElemNode.DF_DATE_DD);
        } else if (dmType.getFormat().equals("PnYnMnDTnHnMnS")) {
            // Duration - set the data type AND the data format
            elemNode.setDataType(23);
            elemNode.setDataFormat(ElemNode.DF_DURATION_ISO8601);
        }
    }

    /**
     * Double precision maps to 21, otherwise 20.
     */
    private void setFloatType(final ElemNode elemNode, final ModelFloatType dmType) {
        elemNode
                .setDataType(dmType.isDoublePrecision() ? 21
                        : 20);
    }

    private void setBooleanType(final ElemNode elemNode, final ModelBooleanType dmType) {
        elemNode.setDataType(1);
    }

    /**
     * The base64 data format is set only when the serialization format equals BASE64. Because
     * equals is called on the constant, a null format simply skips it.
     */
    private void setBinaryType(final ElemNode elemNode, final ModelBinaryType dmType) {
        elemNode.setDataType(3);
        if (ModelBinaryType.SerializationFormat.BASE64.equals(dmType.getSerializationFormat())) {
            elemNode.setDataFormat(ElemNode.DF_STRING_BASE64);
        }
    }

    /**
     * Each bound is copied only when present, so a missing minimum or maximum leaves that size on
     * the node as it was.
     */
    private void setLength(final ElemNode elemNode, final HasLength dmType) {
        if (dmType.getMinLength() != null) {
            elemNode.setMinSize(dmType.getMinLength());
        }
        if (dmType.getMaxLength() != null) {
            elemNode.setMaxSize(dmType.getMaxLength());
        }
    }

    private void setTotalDigits(final ElemNode elemNode, final HasTotalDigits dmType) {
    }

    /**
     * Copies fraction digits as decimal positions only when they are non-null.
     */
    private void setFractionDigits(final ElemNode elemNode, final HasFractionDigits dmType) {
        if (dmType.getFractionDigits() != null) {
            elemNode.setDecimalPositions(dmType.getFractionDigits());
        }
    }

    /**
     * A null enumeration returns before the group type is touched. Otherwise each entry becomes a
     * value-type child created in the same struct node, named by the key and described by the
     * value, and inserted in the map's iteration order.
     */
    private void setEnumeration(final ElemNode elemNode, final HasEnumeration<?> dmType) {
        if (dmType.getEnumeration() == null) {
            return;
        }

        elemNode.setGroupType(ElemNode.GROUP_NONE);
        dmType.getEnumeration().forEach((k, v) -> {
            ElemNode valueElem = newElemNode(elemNode.getStructNode());
            valueElem.setElemType(ElemNode.ELEM_VALUE);
            valueElem.setName(k);
            valueElem.setDescription(v);
            insertElem(elemNode, valueElem);
        });
    }

}
