package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.transform.runtime.internal.ExecuteContextImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.beans.PropertyDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for nodes that read or write representations. Note that this is
 * also used by IoReadMessageNode / IoWriteMessageNode which is not a true "IO"
 * read/write, but for messages.
 * 
 */
public abstract class IoNode extends FuncNodeImpl {
	private static final Logger	_log						= LoggerFactory.getLogger(IoNode.class);

	public static final String	REPNAME						= "repName";
	public static final String	STARTOFFSET					= "startOffset";
	public static final String	LENGTH						= "length";

	public static final String	START_OFFSET_ARG_NAME		= "Start Offset";
	public static final String	LENGTH_ARG_NAME				= "Length";

	protected IoRuntime			_runtime;

	protected String			_repName;
	protected long				_startOffset;
	protected long				_length;

	// If true, we setup optional args for start offset and length
	protected boolean			_useOffsetArgs				= true;

	// If we are using the offset args, these contain the position of those
	// arguments in the arg list, -1 if not used
	protected int				_argStartOffset				= -1;
	protected int				_argLength					= -1;

	public static final boolean	NESTED						= true;

	public IoNode() {
		this(null);
	}

	/**
	 * The order of steps fixes the arg positions. Subclass args are created first, then the
	 * optional start offset and length args.
	 */
	public IoNode(BaseTypeNode parent) {
		super(parent);

		_variableArgs = false;

		// This runs inside the IoNode constructor, so overrides run before the subclass
		// constructor body. They should only set fields of this class.
		argsSetup();

		// Setup the arguments
		int currentArg = 0;

		// Subclasses return the next free position. That position is where the offset args start.
		currentArg = addSubclassArgs(currentArg);

		if (_useOffsetArgs) {

			// These are optional
			FuncArgNode.createArg(this, START_OFFSET_ARG_NAME, 13, false, true);
			// For example, if addSubclassArgs returns 2, start offset is arg 2 and length is arg
			// 3. With no subclass args they are 0 and 1.
			_argStartOffset = currentArg++;

			FuncArgNode.createArg(this, LENGTH_ARG_NAME, 13, false, true);
			_argLength = currentArg++;
		}

		// The return type may change
		setReturnType(42);

		// This is called from the constructor, before any subclass constructor body runs. A
		// subclass that assigns _runtime in its own constructor replaces the object created here.
		createIoRuntime();

	}

	protected void argsSetup() {
		_useOffsetArgs = true;
	}

	/**
	 * Subclasses create their own args here and return the next free position.
	 */
	protected int addSubclassArgs(int currentArg) {
		// Setup the special args for use by the subclasses
		return currentArg;
	}

	protected Object getArgValue(int derivedType, int argPosition, MapExecutionContextInternal mapExecutionContext,
			ExprNode child, ExprNode src) {
		// The arg value is a holder, and the expression evaluated is its first child. A blank arg
		// gives null.
		ExprNode argExprNode = (ExprNode) child.getArgValue(argPosition, src);
		if (argExprNode != null) {
			argExprNode = (ExprNode) argExprNode.getChildAt(0);
		}
		if (argExprNode == null) {
			return null;
		}

		// Each evaluation gets a fresh context.
		ExecuteContext executeContext = new ExecuteContextImpl(null);

		return argExprNode.execute(derivedType, src, executeContext);
	}

	/**
	 * @return true if the results are written externally
	 */
	public boolean isWriteExternal() {
		return false;
	}

	/**
	 * Overriden by IoReadNested and IoWriteMessageProps
	 * 
	 * @return true If this is a nested read / write
	 */
	public boolean isNested() {
		return false;
	}

	/**
	 * By default this follows isNested. Subclasses may override it independently.
	 */
	public boolean usesInheritedStructForRep() {
		return isNested();
	}

	/**
	 * @return Returns the startOffset.
	 */
	public long getStartOffset() {
		return _startOffset;
	}

	/**
	 * @param startOffset The startOffset to set.
	 */
	public void setStartOffset(long startOffset) {
		_startOffset = startOffset;
	}

	/**
	 * @return Returns the effective start offset - which is the function
	 *         argument if specified, or constant specified in the UI
	 */
	public long getEffectiveStartOffset(MapExecutionContextInternal mapExecutionContext, ExprNode child, ExprNode src) {

		// If we have a valid arg position, get the value to use
		if (_argStartOffset != -1) {

			// This may return null if the argument is blank
			// Blank is okay - we don't want to give out something in the UI

			Object offOverride = getArgValue(13, _argStartOffset, mapExecutionContext, child,
					src);

			// A blank arg falls back to the value set in the UI. Otherwise the result must be a
			// Long for the cast.
			if (offOverride != null) {
				return ((Long) offOverride).longValue();
			}
		}

		return getStartOffset();
	}

	/**
	 * @return Returns the length.
	 */
	public long getLength() {
		return _length;
	}

	/**
	 * @param length The length to set.
	 */
	public void setLength(long length) {
		_length = length;
	}

	/**
	 * @return Returns the effective length - which is the function argument
	 *         if specified, or constant specified in the UI
	 */
	public long getEffectiveLength(MapExecutionContextInternal mapExecutionContext, ExprNode child, ExprNode src) {

		// If we have a valid arg position, get the value to use
		if (_argLength != -1) {

			// This may return null if the argument is blank
			// Blank is okay - we don't want to give out something in the UI
			Object lengthOverride = getArgValue(13, _argLength, mapExecutionContext, child, src);

			if (lengthOverride != null) {
				return ((Long) lengthOverride).longValue();
			}
		}

		return getLength();
	}

	public boolean isDocRefNeeded() {
		// This is true for everything but nested reads / writes
		return !isNested();
	}

	public boolean isLookAtChildren() {
		// This is true for subclasses that need to find the expr nodes to
		// determine untyped names for conversion between representations
		return true;
	}

	/**
	 * Get the struct node to use for io functions. Requires that the exprNode
	 * holder's parent is a runtime elem node.
	 */
	public static StructNode getStructForExprHolder(RuntimeElemNode exprNodeHolder) {

		if (exprNodeHolder == null) {
			return null;
		}

		StructNode result = exprNodeHolder.getInheritsFrom();
		// Root elements always use their own struct, as do elements that inherit from nothing.
		if (result == null || exprNodeHolder.isRoot()) {
			result = exprNodeHolder.getStructNode();
		}

		return result;
	}

	/**
	 * Get the user name for the struct node to use for io functions. Requires
	 * that the exprNode holder's parent is a runtime elem node.
	 */
	public static String getStructUserNameForExprHolder(RuntimeElemNode exprNodeHolder) {

		if (exprNodeHolder == null) {
			return null;
		}

		String result = exprNodeHolder.getInheritsFromUserName();
		// This follows the same rule as getStructForExprHolder: root elements and non-inheriting
		// elements use their own struct name.
		if (result == null || exprNodeHolder.isRoot()) {
			result = exprNodeHolder.getStructUserName();
		}

		return result;
	}

	/**
	 * Creates the IoRuntime used by this node.
	 */
	public abstract void createIoRuntime();

	/**
	 * Get the effective rep - for the map side this comes from the parent, for
	 * the structure this is located on the element
	 */
	protected RepRuntime getEffectiveRep(RuntimeElemNode exprNodeHolder) {
		return exprNodeHolder.getEffectiveRep();
	}

	/**
	 * Set up the IoRuntime from our IoNode.
	 * 
	 * @param rootExprHolder The expression whose enclosing node holds this
	 *            expression.
	 */
	public IoRuntime setupIoRuntime(MapExecutionContextInternal mapExecutionContext, ExprNode rootExprHolder,
			boolean nested) {
		RuntimeElemNode exprNodeHolder = (RuntimeElemNode) rootExprHolder.getEnclosingNode();

		_runtime.setExpr(rootExprHolder);

		// Is it > 1 because the read/write expression is a child of the
		// holder, but if it has nested expressions, the count will be > 1
		boolean hasNestedIoExprs = exprNodeHolder.getExprCount(ElemNode.IO_EXPR) - 1 > 0;

		// If this is not used as a field but a function parameter, for example,
		// then we never have nested expressions
		_runtime.setHasNestedIoExprs(hasNestedIoExprs);

		_runtime.setNested(nested || isNested());

		// Arg expressions are evaluated with a null src.
		_runtime.setLength(getEffectiveLength(mapExecutionContext, rootExprHolder, null));
		_runtime.setStartOffset(getEffectiveStartOffset(mapExecutionContext, rootExprHolder, null));

		_runtime.setDocRefNeeded(isDocRefNeeded());

		// This is the representation to use (default)
		RepRuntime repRuntime = getEffectiveRep(exprNodeHolder);
		if (repRuntime != null) {
			// The previous rep is cleared before the new one is set and validated. When
			// getEffectiveRep returns null, the runtime keeps whatever rep it already holds.
			_runtime.setRepRuntime(null);
			_runtime.setAndValidateRepRuntime(mapExecutionContext, exprNodeHolder, repRuntime);
		}

		return _runtime;
	}

	public IoRuntime getIoRuntime() {
		return _runtime;
	}

	public String getRepName() {
		return _repName;
	}

	public void setRepName(String str) {
		_repName = str;
	}

	@Override
	protected PropertyDescriptor[] setupPropDescriptors() {
		// The property names must match the JavaBeans accessors getRepName/setRepName,
		// getStartOffset/setStartOffset and getLength/setLength.
		PropertyDescriptor[] pd = {
				PropertySupport.createPropertyDescriptor(getClass(), REPNAME, new Object[] {
						"displayName", Messages.IoNode_Representation }),
				PropertySupport.createPropertyDescriptor(getClass(), STARTOFFSET, new Object[] {
						"displayName", Messages.IoNode_Offset }),
				PropertySupport.createPropertyDescriptor(getClass(), LENGTH, new Object[] {
						"displayName", Messages.IoNode_Length }) };

		return PropertySupport.combinePds(pd, super.setupPropDescriptors());

	}

}
