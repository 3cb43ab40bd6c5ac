package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.rep.db.DatabaseRepRuntimeImpl;

/**
 * Runtime of the database representation (174): it keeps the table, key and generation settings of
 * existing structures; maps read and write tables through it only where the database rep is
 * enabled (DatabaseRepRuntimeImpl.checkSupport).
 */
public class DeletedDatabaseRepRuntimeImpl extends DatabaseRepRuntimeImpl
{
    public DeletedDatabaseRepRuntimeImpl(BaseTypeNode repType)
    {
        super(repType);
    }
}
