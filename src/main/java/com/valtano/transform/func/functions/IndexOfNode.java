package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Return the index of the first position of the compare string in the given
 * string (1-based), or -1 if it is not found.
 */
public class IndexOfNode extends FuncNodeImpl {
	public static final String	ARG_COMPARE_STRING	= "Compare String";

	public static final String	ARG_STRING			= "String";

	private static final Logger _log = LoggerFactory.getLogger(IndexOfNode.class);

	// Arg positions
	public static final int		STRING				= 0;
	public static final int		COMPARE_STRING		= 1;

	/**
	 * Both constructors go through this one, which creates the two args in the order STRING,
	 * COMPARE_STRING.
	 */
	public IndexOfNode() {
		this(null);
	}

	public IndexOfNode(BaseTypeNode parent) {
		super(parent);

		setReturnType(12);
		setName("IndexOf");
		setHelpId("func_indexof");

		// The creation order fixes the arg positions: STRING is 0 and COMPARE_STRING is 1.
		FuncArgNode.createArg(this, ARG_STRING, 2, false, false);
		FuncArgNode.createArg(this, ARG_COMPARE_STRING, 2, false, false);

		_variableArgs = false;
	}

	@Override
	public Object execute(int derivedType, ExprNode child, ExprNode src, ExecuteContext executeContext) {

		// Get the first argument - the string
		ExprNode argNode = (ExprNode) child.getArgValue(STRING, src);
		Object retval = argNode.execute(2, src, executeContext);
		// A null string returns -1 before the compare string is evaluated.
		if (retval == null) {
			return -1;
		}

		String str = null;
		if (retval instanceof String) {
			str = (String) retval;
		}

		// Get the second argument - the compare string
		argNode = (ExprNode) child.getArgValue(COMPARE_STRING, src);
		retval = argNode.execute(2, src, executeContext);
		if (retval == null) {
			return -1;
		}

		if (retval instanceof String) {
			String compareStr = (String) retval;
			// An empty compare string matches at position 0, so the result is 1.
			int position = str.indexOf(compareStr);
			if (position == -1) {
				return -1;
			}
			// String.indexOf is 0-based, so adding 1 gives the 1-based result. For example, "c" in
			// "abc" is found at 2 and returned as 3.
			return position + 1;
		}

		return -1;
	}
}
