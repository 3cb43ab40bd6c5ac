package com.valtano.transform.struct.dsqlgen;

import com.valtano.transform.struct.ElemNode;

import org.talend.transform.dsql.map.model.DSQLMapElemBase;
import org.talend.transform.dsql.map.model.DSQLMapElemType;
import org.talend.transform.schema.SchemaFlatConstants;

/**
 * Generates flat file properties for DSQL map elements from ElemNode instances.
 * Handles delimiters (initiator, terminator, release), quote handling, offsets,
 * and column positions for flat file formats.
 */
public class DSQLMapModelFlatPropsGenerator {

  /**
   * Sets flat file properties on the DSQL map element based on the TDM element node.
   * This method applies flat file format properties including delimiters (initiator,
   * terminator, release), quote handling, offsets, and column positions.
   *
   * @param tdmNode the source TDM element node containing flat file properties
   * @param dsqlElem the target DSQL map element to configure
   */
  public static void setFlatProps(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {

    // Arrays get no flat properties
    if (dsqlElem.getElemType().equals(DSQLMapElemType.ARRAY)) {
      return;
    }

    // Null delimiters are omitted rather than written as empty values.
    if (tdmNode.getDelimInitiator() != null) {
      dsqlElem.setRepProp("talend.flat.initiator", tdmNode.getDelimInitiator());
    }

    if (tdmNode.getDelimTerminator() != null) {
      dsqlElem.setRepProp("talend.flat.terminator", tdmNode.getDelimTerminator());
    }

    // Include flags are only ever written as true, so an absent property means false.
    if (tdmNode.isDelimIncludeInitiator()) {
      dsqlElem.setRepProp("talend.flat.include.initiator", true);
    }

    if (tdmNode.isDelimIncludeTerminator()) {
      dsqlElem.setRepProp("talend.flat.include.terminator", true);
    }

    // Any nonzero offset is written, including a negative one; zero is omitted.
    if (tdmNode.getStartOffset() != 0) {
      dsqlElem.setRepProp("talend.flat.offset", tdmNode.getStartOffset());
    }

    // The column is written only when it is positive.
    if (tdmNode.getColumn() > 0) {
      dsqlElem.setRepProp("talend.flat.column", tdmNode.getColumn());
    }

    if (tdmNode.getDelimRelease() != null) {
      dsqlElem.setRepProp("talend.flat.release", tdmNode.getDelimRelease());
    }

    if (tdmNode.getRepHandlerStruct() != null) {
      String repHandlerName = tdmNode.getRepHandlerStruct().getName();
      // Names are matched exactly and case-sensitively. A null name or any other handler name sets
      // no quote handling.
      if ("RequiredQuotes".equals(repHandlerName)) {
        dsqlElem.setRepProp("talend.flat.quote.handling", SchemaFlatConstants.QuoteHandling.REQUIRED.name());
      }
      else if ("OptionalQuotes".equals(repHandlerName)) {
        dsqlElem.setRepProp("talend.flat.quote.handling", SchemaFlatConstants.QuoteHandling.OPTIONAL.name());
      }
    }
  }

}
