package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;

/**
 * Runtime of the Java object representation (175), which is no longer supported.
 */
public class DeletedJavaRepRuntimeImpl extends JavaRepRuntimeImpl implements DeletedRepRuntimeImpl
{
    public DeletedJavaRepRuntimeImpl(BaseTypeNode repType)
    {
        super(repType);
    }
}
