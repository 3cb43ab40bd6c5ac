package com.valtano.transform.struct.dsqlgen;

import com.valtano.transform.exporting.CobolExporterAvro;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.runtime.rep.CobolRepRuntimeImpl;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;

import java.util.function.Function;

import org.talend.transform.dsql.map.model.DSQLMapElemBase;
import org.talend.transform.schema.SchemaCobolConstants;

/**
 * Generates COBOL-specific properties for DSQL map elements from ElemNode instances.
 * Handles COBOL decimal formatting, sign locations, blank when zero properties, level-88
 * enumerations, and OCCURS DEPENDING ON references.
 */
public class DSQLMapModelCobolPropsGenerator {

  /**
   * Sets COBOL-specific properties on the DSQL map element based on the TDM element node.
   * This method applies COBOL decimal formatting properties including decimal type (display,
   * packed, zoned), sign location (leading, trailing, separate), and blank when zero settings
   * for numeric decimal elements.
   *
   * @param tdmNode the source TDM element node containing COBOL properties
   * @param dsqlElem the target DSQL map element to configure
   */
  public static void setCobolProps(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
    // Elements without a COBOL or COBOL-like delimited representation get no COBOL properties,
    // including level-88.
    if (!requiresCobolRepProps(tdmNode)) {
      return;
    }

    // Only data type 22 gets decimal properties; every other type goes straight to the level-88
    // check.
    switch (tdmNode.getDataType()) {

      case 22:
        // Every format here ends up with a decimal type; any format not listed falls back to
        // DISPLAY.
        switch (tdmNode.getDataFormat()) {
          // Explicit packing
          case ElemNode.DF_DEC_PACKED:
            dsqlElem.setRepProp("talend.cobol.decimal.type",
                SchemaCobolConstants.CobolDecimalType.PACKED.toString());
            break;

          case ElemNode.DF_DEC_ZONED:
          // 207 gets the same decimal type as 201 and is also marked blank when zero below. The
          // pairs 208/203, 209/204 and 210/205 work the same way.
          case ElemNode.DF_DEC_ZONED_BWZ:
            dsqlElem.setRepProp("talend.cobol.decimal.type",
                SchemaCobolConstants.CobolDecimalType.ZONED.toString());
            break;

          case ElemNode.DF_DEC_PACKED_SIGNED:
            dsqlElem.setRepProp("talend.cobol.decimal.type",
                SchemaCobolConstants.CobolDecimalType.PACKED.toString());
            // Only 202 sets the signed flag; 200 is packed without it.
            dsqlElem.setRepProp("talend.cobol.signed", true);
            break;

          case ElemNode.DF_DEC_ZONED_LEADING:
          case ElemNode.DF_DEC_ZONED_LEADING_BWZ:
            dsqlElem.setRepProp("talend.cobol.decimal.type",
                SchemaCobolConstants.CobolDecimalType.ZONED.toString());
            // Leading sign is stored under the overpunch key here, while 204 and 205 use the
            // separate-sign key.
            dsqlElem.setRepProp("talend.cobol.sign.overpunch",
                SchemaCobolConstants.CobolDecimalSignLocation.LEADING.toString());
            break;

          case ElemNode.DF_DEC_ZONED_LEADING_SEP:
          case ElemNode.DF_DEC_ZONED_LEADING_SEP_BWZ:
            dsqlElem.setRepProp("talend.cobol.decimal.type",
                SchemaCobolConstants.CobolDecimalType.ZONED.toString());
            dsqlElem.setRepProp("talend.cobol.sign.separate",
                SchemaCobolConstants.CobolDecimalSignLocation.LEADING.toString());
            break;

          case ElemNode.DF_DEC_ZONED_TRAILING_SEP:
          case ElemNode.DF_DEC_ZONED_TRAILING_SEP_BWZ:
            dsqlElem.setRepProp("talend.cobol.decimal.type",
                SchemaCobolConstants.CobolDecimalType.ZONED.toString());
            dsqlElem.setRepProp("talend.cobol.sign.separate",
                SchemaCobolConstants.CobolDecimalSignLocation.TRAILING.toString());
            break;

          default:
            dsqlElem.setRepProp("talend.cobol.decimal.type",
                SchemaCobolConstants.CobolDecimalType.DISPLAY.toString());
            break;
        }

        // Blank when zero formats
        switch (tdmNode.getDataFormat()) {
          // This switch runs after the decimal-type switch and does not depend on it. 206 takes
          // the DISPLAY default above and is then marked blank when zero here.
          case ElemNode.DF_DEC_BWZ:
          case ElemNode.DF_DEC_ZONED_BWZ:
          case ElemNode.DF_DEC_ZONED_LEADING_BWZ:
          case ElemNode.DF_DEC_ZONED_LEADING_SEP_BWZ:
          case ElemNode.DF_DEC_ZONED_TRAILING_SEP_BWZ:
            dsqlElem.setRepProp("talend.cobol.blank.when.zero", true);
            break;

          default:
            // NOP
            break;
        }
        break;

      default:
        // NOP;
        break;
    }

    // Level-88 is set for any data type once the representation check has passed.
    if (tdmNode.isEnum()) {
      dsqlElem.setRepProp("talend.cobol.level88", CobolExporterAvro.serCobolLevel88(tdmNode));
    }

  }

  /**
   * Determines whether COBOL representation properties should be set on a
   * {@link com.valtano.transform.struct.ElemNode} based on its representation
   * runtime types. Returns true if the element uses a
   * {@link com.valtano.transform.runtime.rep.CobolRepRuntimeImpl}, or a
   * {@link com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl} configured with
   * {@code cobolLike=true}. Returns false if {@code structNode} is {@code null}.
   *
   * @param tdmNode The source {@link com.valtano.transform.struct.ElemNode}.
   * @return True if COBOL representation properties should be applied.
   */
  private static boolean requiresCobolRepProps(ElemNode tdmNode) {
    // The effective representation is read only when a struct node exists. A null representation
    // fails both instanceof checks, so the result is false.
    RepRuntime repRuntime = tdmNode.getStructNode() == null ? null : tdmNode.getEffectiveRep();
    return repRuntime instanceof CobolRepRuntimeImpl || (repRuntime instanceof DelimitedRepRuntimeImpl
        && ((DelimitedRepRuntimeImpl) repRuntime).isCobolLike());
  }

  /**
   * Sets COBOL OCCURS DEPENDING ON (ODO) properties on an element from its size expression.
   * Extracts the referenced element path and stores it as an ODO object property.
   *
   * @param valueExprNode the size expression containing the ODO reference
   * @param dsqlElem the DSQL element to set ODO properties on
   * @param pathNormalizer function to normalize the identifying path for DSQL
   */
  public static void setCobolOdoProps(ExprNode valueExprNode, DSQLMapElemBase<?> dsqlElem,
      Function<String, String> pathNormalizer) {
    // Only a size expression with exactly one reference child sets the ODO object; any other shape
    // leaves the property unset.
    if (valueExprNode.getChildCount() == 1 && valueExprNode.getChildAt(0) instanceof ExprRefCommonNode) {
      ExprRefCommonNode ref = (ExprRefCommonNode) valueExprNode.getChildAt(0);
      // The cast assumes the reference points to an ElemNode.
      ElemNode odo = (ElemNode) ref.getReferencedNode();
      dsqlElem.setRepProp("talend.cobol.odo.object",
          pathNormalizer.apply(odo.getIdentifyingPath()));
    }
  }

}
