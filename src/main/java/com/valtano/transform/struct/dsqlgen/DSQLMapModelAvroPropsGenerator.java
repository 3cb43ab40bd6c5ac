package com.valtano.transform.struct.dsqlgen;

import com.valtano.transform.struct.ElemNode;

import org.talend.transform.dsql.map.model.DSQLMapElemBase;
import org.talend.transform.dsql.map.model.DSQLMapElemType;

/**
 * Generates Avro-specific properties for DSQL map elements from ElemNode instances.
 * Handles both general Avro properties and array-specific Avro properties.
 */
public class DSQLMapModelAvroPropsGenerator {

  /**
   * Sets Avro-specific properties on the DSQL map element based on the TDM element node.
   * This method applies both general Avro properties (namespace, java class, null position)
   * and array-specific properties when the element is an array type.
   *
   * @param tdmNode the source TDM element node containing Avro properties
   * @param dsqlElem the target DSQL map element to configure
   */
  public static void setAvroProps(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
    // With no Avro properties nothing is written, not even the array dimension flag.
    if (tdmNode.getAvroProps() == null) {
      return;
    }
    if (tdmNode.getAvroProps().getAvroNamespace() != null) {
      dsqlElem.setRepProp("talend.avro.namespace", tdmNode.getAvroProps().getAvroNamespace());
    }
    if (tdmNode.getAvroProps().getAvroJavaClass() != null) {
      dsqlElem.setRepProp("talend.avro.javaclass", tdmNode.getAvroProps().getAvroJavaClass());
    }
    // Only a positive null position is stored; zero or negative leaves the property unset.
    if (tdmNode.getAvroProps().getAvroNullPosition().intValue() > 0) {
      dsqlElem.setRepProp("talend.avro.nullposition", tdmNode.getAvroProps().getAvroNullPosition());
    }

    // The properties above apply to every element type; only the dimension flag below is limited
    // to ARRAY elements.
    if (!dsqlElem.getElemType().equals(DSQLMapElemType.ARRAY)) {
      return;
    }
    if (tdmNode.getAvroProps().isAvroArrayDimension()) {
      dsqlElem.setRepProp("talend.avro.dimension", true);
    }
  }

  /**
   * Sets the Avro null position property on a DSQL map element.
   *
   * @param dsqlElem the target DSQL map element to configure
   * @param nullPosition the null position value to set
   */
  public static void setNullPosition(DSQLMapElemBase<?> dsqlElem, int nullPosition) {
    // Unlike setAvroProps, this writes the value unconditionally, including zero or negative
    // values.
    dsqlElem.setRepProp("talend.avro.nullposition", nullPosition);
  }

}
