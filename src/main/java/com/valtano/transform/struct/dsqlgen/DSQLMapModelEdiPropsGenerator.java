package com.valtano.transform.struct.dsqlgen;

import com.valtano.transform.exporting.X12ExporterAvro;
import com.valtano.transform.struct.ElemNode;

import org.talend.transform.dsql.map.model.DSQLMapElemBase;
import org.talend.transform.dsql.map.model.DSQLMapElemType;
import org.talend.transform.schema.SchemaEDIConstants;

/**
 * Generates EDI-specific properties for DSQL map elements from ElemNode instances. Handles
 * EDI element types, element references, syntax rules, and data types including decimal
 * and date/time formats.
 */
public class DSQLMapModelEdiPropsGenerator {

  /**
   * Sets EDI-specific properties on the DSQL map element based on the TDM element node.
   * This method applies EDI element type properties including element type classification,
   * element reference, syntax rules, and data type information (regular elements and dates).
   *
   * @param tdmNode the source TDM element node containing EDI properties
   * @param dsqlElem the target DSQL map element to configure
   */
  public static void setEdiProps(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
    // An EDI element type of zero means the node gets no EDI properties at all.
    if (tdmNode.getEdiElemType() == ElemNode.EDI_ELEM_NONE) {
      return;
    }

    // Arrays get no EDI properties
    if (dsqlElem.getElemType().equals(DSQLMapElemType.ARRAY)) {
      return;
    }

    SchemaEDIConstants.EDIElementType ediElemType = X12ExporterAvro.getEdiElemType(tdmNode.getEdiElemType());

    dsqlElem.setRepProp("talend.edi.element.type", ediElemType.toString());
    dsqlElem.setRepProp("talend.edi.element.ref", tdmNode.getEdiElemRef());
    dsqlElem.setRepProp("talend.edi.syntax.rules", tdmNode.getEdiSyntaxRules());

    // Only data types 22 and 31 get an EDI data type; other types get none.
    switch (tdmNode.getDataType()) {
      case 22:
        dsqlElem.setRepProp("talend.edi.data.type", SchemaEDIConstants.EDIDataType.R.toString());
        // The scale is written as a string and only when positive. For example, 2 decimal
        // positions gives "2", while 0 adds no scale property.
        if (tdmNode.getDecimalPositions() > 0) {
          dsqlElem.setRepProp("talend.edi.decimal.scale",
              Integer.toString(tdmNode.getDecimalPositions()));
        }

        break;

      case 31:
        dsqlElem.setRepProp("talend.edi.data.type", SchemaEDIConstants.EDIDataType.DT.toString());
        break;

      default:
        // NOP
    }

  }

}
