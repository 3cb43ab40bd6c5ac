/*
 * Implements the Round expression function. execute evaluates the input value, an optional scale
 * argument and an optional rounding mode argument, then passes all three to ArithmeticUtils.round
 * as strings. The node's own scale and roundMode properties, exposed through setupPropDescriptors,
 * are used instead when an argument that is present evaluates to null or an empty string.
 * ROUNDINGMODE lets PropertySupport convert a rounding-mode label to its integer code and back.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.beans.PropertyDescriptor;
import java.util.Objects;

import org.talend.transform.common.utils.ArithmeticUtils;

public class RoundNode extends FuncNodeImpl {
	public static final String	HELP_CONTEXT		= "func_round";	 //$NON-NLS-1$
	public static final String	SCALE				= "scale";	//$NON-NLS-1$
	public static final String	ROUNDING_MODE_ARG_NAME			= "Rounding Mode";	//$NON-NLS-1$
	public static final String	ROUNDING_MODE		= "roundMode";	//$NON-NLS-1$
	public static final int		CEILING				= 1;
	public static final int		DOWN				= 2;
	public static final int		FLOOR				= 3;
	public static final int		HALF_DOWN			= 4;
	public static final int		HALF_EVEN			= 5;
	public static final int		HALF_UP				= 6;
	public static final int		UNNECESSARY			= 7;
	public static final int		UP					= 8;
	/**
	 * Flat list of label and code pairs: even indexes hold labels and odd indexes hold the codes 1
	 * to 8, so the label at index 6 goes with HALF_DOWN (4) at index 7.
	 */
	public static final Object[]	ROUNDINGMODE = new Object[] {
			Messages.RoundNode_RoundingMode_0 ,
			CEILING ,
			Messages.RoundNode_RoundingMode_1 ,
			DOWN ,
			Messages.RoundNode_RoundingMode_2 , 
			FLOOR ,
			Messages.RoundNode_RoundingMode_3 ,
			HALF_DOWN ,
			Messages.RoundNode_RoundingMode_4 ,
			HALF_EVEN ,
			Messages.RoundNode_RoundingMode_5 ,
			HALF_UP ,
			Messages.RoundNode_RoundingMode_6 ,
			UNNECESSARY ,
			Messages.RoundNode_RoundingMode_7 ,
			UP };

	public RoundNode() {
		this(null);
	}

	public RoundNode(final BaseTypeNode type) {
		super(type);
		setName("Round");	//$NON-NLS-1$
		setHelpId(HELP_CONTEXT);
		setReturnType(101);
		
		FuncArgNode.createArg(this, "Input Value", 2);
		FuncArgNode.createArg(this, "scale", 12,
				false, true);
		FuncArgNode.createArg(this, ROUNDING_MODE_ARG_NAME, 2,
				false, true);
		// A new node starts with rounding mode HALF_DOWN (4) and with scale 0, the int default.
		setRoundMode(HALF_DOWN);
	
	}

	private int	_scale;
	public int getScale() {
		return _scale;
	}

	public void setScale(final int scale) {
		_scale = scale;
	}

	private int	_roundMode;
	public int getRoundMode() {
		return _roundMode;
	}
	
	public void setRoundMode(final int roundMode) {
		_roundMode = roundMode;
	}
	
	public String getRoundModeAsString() {
		return PropertySupport.findStringFromIntValue(_roundMode, ROUNDINGMODE);
	}

	/**
	 * Reverse of getRoundModeAsString: looks a label up in ROUNDINGMODE and returns the result of
	 * findIntFromStringValue, which is a String.
	 */
	public static String getRoundModeAsInteger(final String value) {
		return PropertySupport.findIntFromStringValue(value, ROUNDINGMODE);
	}

	@Override
	public Object execute(final int type, final ExprNode exprNode,
			final ExprNode userFuncExpr, final ExecuteContext context) {
		final int childCount = exprNode.getArgCount(userFuncExpr);
		ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
		Object value = childNode.execute(22, userFuncExpr,
				context);
		String scaleValue = null;
		String roundValue = null;

		// The fallbacks are used only for arguments that exist. With one argument, both scale and
		// mode reach round as null. With two, the mode stays null even though _roundMode is set.
		if (childCount > 1) {
			childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
			scaleValue = (String) childNode.execute(2,
					userFuncExpr, context);
			if (scaleValue == null || scaleValue.isEmpty()) {
				// Example: an empty scale argument with _scale set to 2 becomes "2".
				if (Objects.toString(_scale) != null && !Objects.toString(_scale).isEmpty())
					scaleValue = Objects.toString(_scale);
			}

			if (childCount == 3) {
				childNode = (ExprNode) exprNode.getArgValue(2, userFuncExpr);
				roundValue = (String) childNode.execute(2,
						userFuncExpr, context);
				if (roundValue == null || roundValue.isEmpty()) {
					// The fallback is the label stored with _roundMode in ROUNDINGMODE, not the
					// integer code.
					if (getRoundModeAsString() != null && !getRoundModeAsString().isEmpty())
						roundValue = getRoundModeAsString();
				}
			}

		}

		return ArithmeticUtils.round(Objects.toString(value),
				 scaleValue, roundValue);
	}

	@Override
	protected PropertyDescriptor[] setupPropDescriptors() {
		PropertyDescriptor[] pd;
		// SCALE and ROUNDING_MODE match the getScale/setScale and getRoundMode/setRoundMode
		// accessors. combinePds joins these descriptors with the superclass descriptors.
		pd =
				new PropertyDescriptor[] {
						PropertySupport.createPropertyDescriptor(
								this.getClass(),
								SCALE,
								new Object[] { "shortDescription",
										Messages.RoundNode_Scale ,
										"displayName",
										Messages.RoundNode_Scale }) ,
						PropertySupport.createPropertyDescriptor(
								      this.getClass(),
										ROUNDING_MODE,
										new Object[] {
												"shortDescription",
												Messages.RoundNode_RoundingMode ,
												"displayName",
												Messages.RoundNode_RoundingMode }) };
	
		return PropertySupport.combinePds(pd, super.setupPropDescriptors());
	}

}
