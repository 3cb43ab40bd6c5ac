package com.valtano.transform.struct;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.rep.DeletedJavaRepRuntimeImpl;

/**
 * The Java object representation (175), no longer supported.
 */
public class DeletedJavaRepNode extends DeletedRepNode
{
    public DeletedJavaRepNode(BaseTypeNode type)
    {
        super(type);
        _runtime = new DeletedJavaRepRuntimeImpl(type.findType(NodeTypeNumbers.REP_RUNTIME_JAVA));
        _runtime.setName(getName());
    }
}
