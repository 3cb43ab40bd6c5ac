package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;

/**
 * Runtime of the Java object representation (175), which is no longer offered among the
 * representations; it still runs where the system property that JavaRepRuntimeImpl checks is set.
 */
public class DeletedJavaRepRuntimeImpl extends JavaRepRuntimeImpl
{
    public DeletedJavaRepRuntimeImpl(BaseTypeNode repType)
    {
        super(repType);
    }
}
