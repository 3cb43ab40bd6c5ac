package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntimeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.MapOrStructRuntime;

/**
 * IoWriteNode.
 * 
 * This can be used in two ways <br>
 * 
 * 1. As a "output expression" <br>
 * 2. As a function call
 * 
 * 
 */
public abstract class IoWriteNode extends IoNode {
	private static final Logger	_log	= LoggerFactory.getLogger(IoWriteNode.class);

	public IoWriteNode() {
		this(null);
	}

	public IoWriteNode(BaseTypeNode parent) {
		super(parent);
	}

	@Override
	public void createIoRuntime() {
		_runtime = new IoWriteRuntimeImpl();
	}
	
	@Override
	protected void argsSetup() {
        // Write nodes get no start offset or length args. Subclasses inherit this without
        // repeating it.
        _useOffsetArgs = false;
    }

	/**
	 * Create an IoRuntime with the default parameters. This is used when the
	 * user writes a direct expression in the target, without an explicit node
	 * connector. In that case we must set defaults as best we can.
	 */
	public static IoWriteRuntime createDefaultRuntime(MapOrStructRuntime outputStream,
			MapExecutionContextInternal mapExecutionContext, ExprHolderNode rootExprHolder) {
		IoWriteRuntime runtime = new IoWriteRuntimeImpl();
		// Direct target expressions write into the execution context result, the same as
		// WriteMapOutput.
		runtime.setUseExecutionContextResult(true);
		return runtime;
	}

	@Override
	public boolean matchSide(boolean isInput) {
		// Write nodes belong only on the output side.
		if (!isInput) {
			return true;
		}
		return false;
	}

	@Override
	public Object cloneNode(int cloneReason) {
		// The clone gets its own runtime, cloned from this one. The cast requires the runtime to
		// be an IoWriteRuntimeImpl.
		IoWriteNode result = (IoWriteNode) super.cloneNode(cloneReason);
		result._runtime = (IoWriteRuntime) ((IoWriteRuntimeImpl) _runtime).clone();
		return result;
	}

}
