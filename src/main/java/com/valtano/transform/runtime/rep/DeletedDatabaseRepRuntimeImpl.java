package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.rep.db.DatabaseRepRuntimeImpl;

/**
 * Runtime of the database representation (174), which is no longer supported as a rep; it keeps
 * the table, key and generation settings of existing structures.
 */
public class DeletedDatabaseRepRuntimeImpl extends DatabaseRepRuntimeImpl implements DeletedRepRuntimeImpl
{
    public DeletedDatabaseRepRuntimeImpl(BaseTypeNode repType)
    {
        super(repType);
    }
}
