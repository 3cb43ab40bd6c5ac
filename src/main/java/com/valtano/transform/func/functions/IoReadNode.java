package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoReadRuntimeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.MapOrStructRuntime;

/**
 * IoReadNode.
 * 
 * This can be used in two ways <br>
 * 
 * 1. As a "field expression" <br>
 * 2. As a function call
 * 
 * <br>
 * This should not be confused with IoReadMessageNode, which is for
 * messages.
 * 
 * 
 */
public abstract class IoReadNode extends IoNode {
	private static final Logger	_log	= LoggerFactory.getLogger(IoReadNode.class);

	public IoReadNode() {
		this(null);
	}

	public IoReadNode(BaseTypeNode parent) {
		super(parent);
	}

	@Override
	public void createIoRuntime() {
		_runtime = new IoReadRuntimeImpl();
	}

	/**
	 * Create an IoRuntime with the default parameters. This is used when the
	 * user writes a direct expression in the source, without an explicit node
	 * connector. In that case we must set defaults as best we can.
	 */
	public static IoReadRuntime createDefaultRuntime(MapOrStructRuntime inputStream,
			MapExecutionContextInternal mapExecutionContext, ExprHolderNode rootExprHolder) {

		return new IoReadRuntimeImpl();

	}

	@Override
	public boolean matchSide(boolean isInput) {
		// Read nodes belong only on the input side.
		if (isInput) {
			return true;
		}
		return false;
	}

	/**
	 * Clone, including the runtime
	 */
	@Override
	public Object cloneNode(int cloneReason) {
		// The clone gets its own runtime, cloned from this one. The cast requires the runtime to
		// be an IoReadRuntimeImpl.
		IoReadNode result = (IoReadNode) super.cloneNode(cloneReason);
		result._runtime = (IoReadRuntime) ((IoReadRuntimeImpl) _runtime).clone();

		return result;
	}

}
