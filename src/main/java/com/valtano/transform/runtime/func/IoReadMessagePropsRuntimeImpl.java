package com.valtano.transform.runtime.func;

import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IoReadMessageNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime for a props element. It reads nothing itself and only hands its element to the enclosing
 * message reader runtime.
 */
public class IoReadMessagePropsRuntimeImpl
	extends IoReadRuntimeImpl
	implements IoReadRuntime, Cloneable 
{
	private static final Logger _log = LoggerFactory
	.getLogger(IoReadMessagePropsRuntimeImpl.class);


	public IoReadMessagePropsRuntimeImpl()
	{
	}

    /**
     * Finish setup of the IO, validate that it can proceed
     * @param ec the context
     * @param ioExpr io expression 
     * @param elemNode where the expression appears
     * @param ioRuntime prev runtime
     * @param repRuntime representation runtime
     * @return always false; the props element is registered with the parent
     * message reader, or an error is reported
     */
    @Override
	public boolean finishSetup(
    		MapExecutionContextInternal ec, ExprNode ioExpr,
    		RuntimeElemNode elemNode, IoRuntime ioRuntime, RepRuntime repRuntime) 
    {    	
    	// The rule here is that the first level parent must be an IoReadMessageNode
    	ExprHolderNode parent = (ExprHolderNode)elemNode.getParentBaseNode();
    	ExprNode parentIoExpr = null;
    	if (parent != null) {
    		// Only a parent whose expression at index 5 is a read-message function can own the
    		// props element. A missing parent, or any other function there, falls through to the
    		// error below.
    		parentIoExpr = parent.getExpr(ElemNode.IO_EXPR);
			if (parentIoExpr != null && 
				parentIoExpr.getFunc() instanceof IoReadMessageNode) {
				IoReadMessageNode parentFunc = (IoReadMessageNode)parentIoExpr.getFunc();
				// The cast assumes the read-message function's runtime is a message reader
				// runtime; any other type throws ClassCastException.
				IoReadMessageRuntimeImpl parentRt = (IoReadMessageRuntimeImpl)parentFunc.getIoRuntime();
				MapElemNode mapElemNode = (MapElemNode)elemNode;
				parentRt.setEmitPropsElem(mapElemNode);
				return false;
			}
    	}
  		// The error is attached to this element. False is still returned, so setup never reports
  		// this IO as ready.
  		StatusItemInternal si =
  			ec.getExecutionStatusInternal().addItem(4, 332);
  		si.addNode(elemNode);

  		return false;
    }
}
