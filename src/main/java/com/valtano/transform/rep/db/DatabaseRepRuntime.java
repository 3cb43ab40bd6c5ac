/*
 * Defines the database-specific rep runtime contract, which extends the generic rep runtime with
 * two setup overloads, a generation-strategy test, and a lookup of the database runtime context
 * for a given map or struct runtime and status.
 */
package com.valtano.transform.rep.db;

import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.DatabaseColumnBaseNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.StructNode;

public interface DatabaseRepRuntime extends RepRuntime
{


	public void setup(MapExecutionContextInternal ec, RuntimeElemNode elemNode);

	/**
	 * This overload takes no map execution context, only an execution status and a union runtime.
	 */
	public void setup(ExecutionStatusInternal execStatus,
		MapOrStructRuntimeInternal unionRuntime, StructNode structNode,
		DatabaseColumnBaseNode dbColBase, ExprNode prop, ExprNode contextStruct);

	public boolean isHasGenerationStrategy();
	
	public DatabaseMainRuntimeContext getDbContext(
			MapOrStructRuntimeInternal repRuntime, ExecutionStatusInternal status);
}
