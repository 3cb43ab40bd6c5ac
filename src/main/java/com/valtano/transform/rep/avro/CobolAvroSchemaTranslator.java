/*
 * Extends the expression-based Avro schema translator so that each primitive element also receives
 * COBOL properties read from its Avro schema. These are a decimal data format and level-88 value
 * children. Level-88 entries become child value nodes created through the translator's
 * startElement and endElement, with each entry's key stored as the child's description. The static
 * helpers return true only when they changed the element.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.exporting.CobolExporterAvro;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;

import org.apache.avro.Schema;
import org.eclipse.core.resources.IContainer;
import org.talend.transform.avro.AvroSchemaCobolUtils;
import org.talend.transform.runtime.common.CommonDataFormats;

public class CobolAvroSchemaTranslator extends ExpressionAvroSchemaTranslator {

	public CobolAvroSchemaTranslator(RuntimeEngineInternal runtime, IContainer parentDir,
			TreeActionComposite createdNodeAction, AvroSchemaTranslator.Listener listener, Schema[] schemas) {
		super(runtime, parentDir, createdNodeAction, listener, schemas);
	}

	/**
	 * Superclass properties are set first, so the COBOL data format written afterwards replaces
	 * any format the superclass set.
	 */
	@Override
	protected void setPrimitiveProps(ElemNode elemNode, ChildParms parms) {
		super.setPrimitiveProps(elemNode, parms.schema, parms.parentNamespace);
		setCobolElemProps(elemNode, parms);
	}

	// return if the node was changed
	private boolean setCobolElemProps(ElemNode elemNode, ChildParms parms) {
		boolean changed = false;
		// Compound assignment evaluates both calls every time, so the level-88 step runs even when
		// the decimal format already changed.
		changed |= setCobolDecimalType(elemNode, parms.schema);
		changed |= setCobolLevel88(this, elemNode, parms);
		return changed;
	}

	// return if the node was changed
	public static boolean setCobolDecimalType(ElemNode elemNode, Schema schema) {
		// Writes the format only when it differs from the element's current one, so an unchanged
		// element reports false.
		int format = getDataFormat(schema);
		if (format == elemNode.getDataFormat()) {
			return false;
		} else {
			elemNode.setDataFormat(format);
			return true;
		}
	}

	// return if the node was changed
	public static boolean setCobolLevel88(AvroSchemaTranslatorBase translator, ElemNode elemNode, ChildParms parms) {
		// Covers four cases and treats an enum element as already holding level-88 children. If
		// the schema has level-88 values and the element is an enum, the children are replaced
		// only when the serialized values differ. A non-enum element gets them added. An enum
		// element whose schema has none is cleared, and otherwise nothing changes.
		Schema schema = parms.schema;
		if (AvroSchemaCobolUtils.hasCobolLevel88(schema)) {
			if (elemNode.isEnum()) {
				String oldLevel88 = CobolExporterAvro.serCobolLevel88(elemNode);
				if (oldLevel88.equals(AvroSchemaCobolUtils.getCobolLevel88AsString(schema))) {
					return false;
				} else {
					// Existing children are removed first so the old values do not remain beside
					// the new ones.
					delCobolLevel88(elemNode);
					addCobolLevel88(translator, elemNode, schema, parms);
					return true;
				}
			} else {
				addCobolLevel88(translator, elemNode, schema, parms);
				return true;
			}
		} else {
			if (elemNode.isEnum()) {
				delCobolLevel88(elemNode);
				return true;
			} else {
				return false;
			}
		}
	}

	private static void addCobolLevel88(AvroSchemaTranslatorBase translator, ElemNode elemNode, Schema schema,
			ChildParms parms) {
		// Data type and group type are saved before the loop and restored after it, so the element
		// keeps its own types whatever child creation did to them.
		int dataType = elemNode.getDataType();
		int groupType = elemNode.getGroupType();

		// Each map value names a new child value element and its key becomes that child's
		// description. Children are added in the map's iteration order.
		AvroSchemaCobolUtils.getCobolLevel88AsMap(schema).forEach((k, v) -> {
			ElemNode symbolNode = translator.startElement(v, parms);
			symbolNode.setElemType(ElemNode.ELEM_VALUE);
			symbolNode.setDescription(k);
			translator.endElement(v, parms);
		});

		// reset data type and groupType
		elemNode.setDataType(dataType);
		elemNode.setGroupType(groupType);
	}

	private static void delCobolLevel88(ElemNode elemNode) {
		// Removes every child of the element, not only level-88 values.
		elemNode.removeAllChildren();
	}

	private static int getDataFormat(Schema schema) {
		return CommonDataFormats.toDecimalDataFormat(schema);
	}

}
