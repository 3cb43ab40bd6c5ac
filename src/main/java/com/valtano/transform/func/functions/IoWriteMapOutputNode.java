/*
 * Defines the WriteMapOutput write function, which binds the holder's main rep and uses the
 * execution context result, the same flag IoWriteNode.createDefaultRuntime sets on a default
 * write.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoWriteRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IoWriteMapOutputNode extends IoWriteNode {
	private static final Logger	_log	= LoggerFactory.getLogger(IoWriteMapOutputNode.class);

	public IoWriteMapOutputNode() {
		this(null);
	}

	public IoWriteMapOutputNode(BaseTypeNode parent) {
		super(parent);

		setName("WriteMapOutput");
		setHelpId("func_iowritemapoutput");
	}
	
	@Override
	public void createIoRuntime() {
		// The base call makes the IoWriteRuntimeImpl that the cast below relies on.
		super.createIoRuntime();
		((IoWriteRuntimeImpl)_runtime).setUseExecutionContextResult(true);
	}
	

	/**
	 * Return the rep to use for this write.
	 */
	@Override
	protected RepRuntime getEffectiveRep(RuntimeElemNode exprNodeHolder) {
		// Takes the holder's main rep instead of its effective rep.
		return exprNodeHolder.getMainEffectiveRep();
	}

}
