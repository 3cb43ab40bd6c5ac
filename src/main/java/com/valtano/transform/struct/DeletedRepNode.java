package com.valtano.transform.struct;

import com.valtano.base.BaseTypeNode;

/**
 * A representation whose type is no longer supported. It is kept so that structures having it
 * still load and save; its runtime (a DeletedRepRuntimeImpl) holds the settings.
 */
public class DeletedRepNode extends RepNode
{
    public DeletedRepNode(BaseTypeNode type)
    {
        super(type);
    }
}
