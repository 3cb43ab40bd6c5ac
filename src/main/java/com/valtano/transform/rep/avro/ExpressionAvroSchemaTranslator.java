/*
 * Collects expression properties from Avro schemas and fields while structure nodes are being
 * built, then turns them into expression text on those nodes once the root is finished. The child,
 * array, root-record, choice and field hooks each record raw property values in node2ExprProps,
 * keyed by node and then by expression index. startRoot clears that map. endRoot walks every
 * stored entry and calls setExpr. setExpr either builds an IO read or write URL call from a group
 * of properties that share a category, or converts a single property through the DSEL converter.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.expr.DSELToExprTextConverter;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprText;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty;

public abstract class ExpressionAvroSchemaTranslator extends AvroSchemaTranslatorBase {

	/**
	 * Property groups for the read-URL and write-URL categories; a field's group is stored under
	 * one index so setExpr can rebuild the whole call from it.
	 */
	private static final ExpressionProperty[]	IO_READ_URL_PTIES						= ExpressionProperty
			.getProperties("io.read.url");

	private static final ExpressionProperty[]	IO_WRITE_URL_PTIES						= ExpressionProperty
			.getProperties("io.write.url");

	/**
	 * Every schema given to storeExpressionsPropertyIfNeeded is checked against each of these
	 * properties.
	 */
	private static final ExpressionProperty[]	SINGLE_CONVERTIBLE_EXPR_PTIES			= ExpressionProperty
			.getSingleConvertibleProperties();

	/**
	 * Per root: node, then expression index, then the properties collected for that slot. Filled
	 * while nodes are built and read only in endRoot.
	 */
	private Map<RuntimeElemNode, Map<Integer, ExprProps>>	node2ExprProps;

	protected DSELToExprTextConverter	_dselToExprText	;

	protected ExpressionAvroSchemaTranslator(RuntimeEngineInternal runtime, IContainer parentDir,
			TreeActionComposite createdNodeAction, AvroSchemaTranslator.Listener listener, Schema[] schemas) {
		super(runtime, parentDir, createdNodeAction, listener, schemas);
		// The converter resolves the paths found in DSEL text through hpathToTdmPath.
		_dselToExprText = new DSELToExprTextConverter(p -> hpathToTdmPath(p));
		this.node2ExprProps = new HashMap<>();
	}

	@Override
	protected void startRoot(Schema schema) {
		super.startRoot(schema);
		// Emptied per root so endRoot only applies expressions to nodes of the current structure.
		this.node2ExprProps.clear();
	}

	@Override
	protected ElemNode addChild(ChildParms parms, IProgressMonitor pm) {
		ElemNode child = super.addChild(parms, pm);
		// The base call may return null when no node is created, and then nothing is recorded.
		if (child != null && parms.schema != null) {
			storeExpressionsPropertyIfNeeded(child, parms.schema);
		}
		return child;
	}

	@Override
	protected ElemNode addChildArray(ChildParms parms, IProgressMonitor pm) {
		Schema arraySchema = parms.schema;
		ElemNode arrayNode = super.addChildArray(parms, pm);
		if (arrayNode != null) {
			storeExpressionsPropertyIfNeeded(arrayNode, arraySchema);
		}
		return arrayNode;
	}

	@Override
	protected boolean setFieldProps(ElemNode elemNode, Field field) {
		boolean changed = super.setFieldProps(elemNode, field);
		// Uses |= so the IO scan runs even when the base call already reported a change; the
		// result is true if either step changed something.
		changed |= setIOFunc(elemNode, field);
		return changed;
	}

	@Override
	protected void setRecordProps(ElemNode elemNode, Schema recordSchema, String parentNamespace) {
		super.setRecordProps(elemNode, recordSchema, parentNamespace);

		// Only the root record's schema is scanned here; other nodes are scanned through the
		// child, array and choice hooks.
		if(elemNode.isRoot()) {
			storeExpressionsPropertyIfNeeded(elemNode, recordSchema);
		}
	}

	@Override
	protected void setChoiceProps(ElemNode unionNode, ChildParms parms) {
		super.setChoiceProps(unionNode, parms);
		// Choice expressions are read from the wrapper schema, when there is one.
		if (parms.wrapperSchema != null) {
			storeExpressionsPropertyIfNeeded(unionNode, parms.wrapperSchema);
		}
	}

	/**
	 * Every property found is stored at index 5, not at the index getExprIndex would give. Returns
	 * true if at least one was present. For example, a field with both a read-URL rep and a
	 * constant value puts both in the same slot: the first creates the ExprProps and the second is
	 * added to it.
	 */
	protected boolean storeIOExprPropsIfNeeded(ElemNode elemNode, Field field, ExpressionProperty... properties) {
		boolean stored = false;
		for (ExpressionProperty pty : properties) {
			String prop = field.getProp(pty.getExprPropKey());
			if (prop != null) {
				storeExprProperty(elemNode, 5, pty, prop);
				stored = true;
			}
		}
		return stored;
	}

	protected boolean setIOFunc(ElemNode elemNode, Field field) {
		boolean changed = false;

		// Order matters: the first property stored in slot 5 becomes its primary key, and that
		// key's category decides which URL call setExpr builds.
		changed |= storeIOExprPropsIfNeeded(elemNode, field, IO_READ_URL_PTIES);
		changed |= storeIOExprPropsIfNeeded(elemNode, field, IO_WRITE_URL_PTIES);
		// IO_READ_NESTED is passed as a single varargs element.
		changed |= storeIOExprPropsIfNeeded(elemNode, field, ExpressionProperty.IO_READ_NESTED);

		return changed;
	}

	protected void storeExpressionsPropertyIfNeeded(ElemNode node, Schema schema) {
		for (ExpressionProperty exprProp : SINGLE_CONVERTIBLE_EXPR_PTIES) {
			if (AvroSchemaUtils.hasExpressionProperty(schema, exprProp)) {
				final String exprPtyValue = AvroSchemaUtils.getExpressionProperty(schema, exprProp);
				// getExprIndex throws for a property it does not map, and that exception is not
				// caught here.
				storeExprProperty(node, getExprIndex(exprProp), exprProp, exprPtyValue );
			}
		}
	}

	@Override
	protected void endRoot(StructNode structure) {
		super.endRoot(structure);

		// Each node and index pair produces at most one setExpr call.
		for (Entry<RuntimeElemNode, Map<Integer, ExprProps>> entry : this.node2ExprProps.entrySet()) {
			final RuntimeElemNode node = entry.getKey();
			Map<Integer, ExprProps> exprPropsMap = entry.getValue();
			for (Entry<Integer, ExprProps> exprPropEntry : exprPropsMap.entrySet()) {
				int exprType = exprPropEntry.getKey();
				ExprProps exprProps = exprPropEntry.getValue();
				setExpr(node, exprType, exprProps);
			}
		}

	}

	protected void setExpr(RuntimeElemNode node, int exprType, ExprProps exprProps) {
		try {
			// The category comes only from the first property stored in the slot. A category other
			// than the two listed writes nothing.
			if (exprProps.hasCategory()) {
				switch (exprProps.getCategory()) {
				case "io.read.url":
					generateIOReadURL(node, exprType, exprProps);
					break;
				case "io.write.url":
					generateIOWriteURL(node, exprType, exprProps);
					break;
				}
			} else {
				final String propValue = exprProps.getSinglePropValue();
				final ExpressionProperty propKey = exprProps.getSinglePropKey();
				String tdmExpr = null;
				// Convertible values go from DSEL to expression text, and LENGTH, LOOP_COUNT and
				// OFFSET are then wrapped in a set-element-property call. For IO_READ_NESTED the
				// value is used as a representation name without conversion.
				if (propKey.isConvertible()) {
					tdmExpr = importFromExpression(propValue);
					if (isSetElemExprProp(propKey)) {
						tdmExpr = generateSetElemPropExpr(propKey, tdmExpr);
					}
				} else if(propKey == ExpressionProperty.IO_READ_NESTED) {
					String repName = propValue ;
					tdmExpr = generateIOReadNestedFunction(repName);
				}
				// Any other key leaves tdmExpr null, so the node is left unchanged.
				if (tdmExpr != null) {
					node.setExprText(exprType, tdmExpr);
				}
			}
		} catch (Exception e) {
			// Any failure, including a parse error, is reported as error 765 under the slot's
			// first property key, and endRoot goes on to the remaining entries.
			error(765, exprProps.getSinglePropKey().getExprPropKey(), e);
		}
	}

	/**
	 * Returns null when the slot lacks the property; convertible values are converted before being
	 * returned.
	 */
	protected String getProp(ExprProps exprProps, ExpressionProperty exprPty) {
		String propValue = null;
		if (exprProps.hasProp(exprPty)) {
			propValue = exprProps.getProp(exprPty);
			if (exprPty.isConvertible()) {
				propValue = importFromExpression(propValue);
			}
		}
		return propValue;
	}

	protected void generateIOReadURL(RuntimeElemNode node, int exprType, ExprProps exprProps) throws ExprParseException {
		final String rep = getProp(exprProps, ExpressionProperty.IO_READ_URL_REP);
		final String fixedUrl = getProp(exprProps, ExpressionProperty.IO_READ_URL_VALUE_CST);
		final String startOffsetExpr = getProp(exprProps, ExpressionProperty.IO_READ_URL_START_OFFSET);
		final String lengthExpr = getProp(exprProps, ExpressionProperty.IO_READ_URL_LENGTH);
		final String tdmExpr = generateIOReadURLFunction(rep, fixedUrl, startOffsetExpr, lengthExpr);
		node.setExprText(exprType, tdmExpr);
	}

	protected void generateIOWriteURL(RuntimeElemNode node, int exprType, ExprProps exprProps) throws ExprParseException {
		final String rep = getProp(exprProps, ExpressionProperty.IO_WRITE_URL_REP);
		final String fixedUrl = getProp(exprProps, ExpressionProperty.IO_WRITE_URL_VALUE_CST);
		final String appendPty = getProp(exprProps, ExpressionProperty.IO_WRITE_URL_APPEND);
		// A missing append property means false. Boolean.valueOf gives true only for "true", in
		// any letter case.
		final boolean append = appendPty != null ? Boolean.valueOf(appendPty).booleanValue() : false;
		final String urlExpr = getProp(exprProps, ExpressionProperty.IO_WRITE_URL_VALUE_ARG);
		final String tdmExpr = generateIOWriteURLFunction(rep, fixedUrl, urlExpr, append);

		node.setExprText(exprType, tdmExpr);
	}

	/**
	 * Maps a schema-level property to its expression slot on the node: EMIT 2, IS_PRESENT 3, VALUE
	 * 6, UTIL, LOOP_COUNT, OFFSET and LENGTH 7, and every IO property 5.
	 */
	protected int getExprIndex(ExpressionProperty exprPty) {
		switch (exprPty) {
		case EMIT:
			return 2;
		case IS_PRESENT:
			return 3;
		case VALUE:
			return 6;
		case UTIL:
		case LOOP_COUNT:
		case OFFSET:
		case LENGTH:
			return 7;
		case IO_READ_NESTED:
		case IO_READ_URL_REP:
		case IO_READ_URL_VALUE_CST:
		case IO_READ_URL_START_OFFSET:
		case IO_READ_URL_LENGTH:
		case IO_WRITE_URL_REP:
		case IO_WRITE_URL_VALUE_CST:
		case IO_WRITE_URL_VALUE_ARG:
		case IO_WRITE_URL_APPEND:
			return 5;
		default:
			throw new IllegalArgumentException(NLS.bind(Messages.AvroSchemaTranslator_ExpressionKeyNotHandled, exprPty.getExprPropKey()));
		}
	}

	protected boolean isSetElemExprProp(ExpressionProperty exprPty) {
		if ((exprPty == ExpressionProperty.LENGTH) || (exprPty == ExpressionProperty.LOOP_COUNT)
				|| (exprPty == ExpressionProperty.OFFSET)) {
			return true;
		}
		return false;
	}

	/**
	 * The first property stored for a node and index becomes the ExprProps key and value. Later
	 * ones go into its extra map, where a repeated key replaces the earlier value.
	 */
	protected void storeExprProperty(RuntimeElemNode node, int exprType, ExpressionProperty key, String exprProp) {
		Map<Integer, ExprProps> exprPropsMap = this.node2ExprProps.get(node);
		if (exprPropsMap == null) {
			exprPropsMap = new HashMap<>();
			this.node2ExprProps.put(node, exprPropsMap);
		}
		ExprProps exprProps = exprPropsMap.get(exprType);
		if (exprProps == null) {
			exprProps = new ExprProps(key, exprProp);
			exprPropsMap.put(exprType, exprProps);
		} else {
			exprProps.addProp(key, exprProp);
		}
	}

	public String importFromExpression(String s) {
		return _dselToExprText.from(s);
	}

	private String generateIOReadURLFunction(String rep, String fixedUrl, String startOffsetExpr, String lengthExpr) {
		return ExprText.readURLText(rep, fixedUrl, startOffsetExpr, lengthExpr);
	}

	private String generateIOWriteURLFunction(String rep, String fixedUrl, String urlExpr, boolean append) {
		return ExprText.writeURLText(rep, fixedUrl, urlExpr, append);
	}
	
	private String generateIOReadNestedFunction(String repName) {
		return ExprText.readNestedText(repName);
	}

	private String generateSetElemPropExpr(ExpressionProperty exprPty, String tdmExpr) {
		return ExprText.setElemPropText(exprPty, tdmExpr);
	}

	/**
	 * Holds the properties collected for one node slot. The first one stored is kept separately as
	 * key and value, and the rest go into props, which is created only when a second property
	 * arrives.
	 */
	private static class ExprProps {
		private ExpressionProperty						key ;
		private String									value;
		private Map<ExpressionProperty, String>								props;

		public ExprProps(ExpressionProperty key, String value) {
			this.key = key ;
			this.value = value;
		}

		public void addProp(ExpressionProperty key, String value) {
			if (this.props == null) {
				this.props = new HashMap<>();
			}
			this.props.put(key, value);
		}

		public boolean hasProp(ExpressionProperty key) {
			// The primary key counts as present without checking its value; extra keys count only
			// when their stored value is non-null.
			if(key == this.key) {
				return true ;
			}
			return this.props != null && this.props.get(key) != null;
		}

		public String getProp(ExpressionProperty key) {
			if(key == this.key) {
				return this.value ;
			}
			if (this.props != null) {
				return this.props.get(key);
			}
			return null;
		}

		/**
		 * Category is read from the primary key only, so properties stored later do not affect it.
		 */
		public boolean hasCategory() {
			return key.hasCategory();
		}

		public String getCategory() {
			return key.getCategory();
		}

		public ExpressionProperty getSinglePropKey() {
			return this.key;
		}

		public String getSinglePropValue() {
			return this.value;
		}

	}

}
