package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncArgNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does a lookup like DatabaseLookup, but also takes an argument describing the
 * update to perform.
 */

public class DatabaseLookupAndUpdateNode extends DatabaseLookupNode
{
    private static final Logger _log = LoggerFactory.getLogger(DatabaseLookupAndUpdateNode.class);

    public static final String HELP_CONTEXT = "func_databaselookupandupdate";

    /**
     * @param nodeInfo
     */
    public DatabaseLookupAndUpdateNode(BaseTypeNode nodeInfo)
    {
        super(nodeInfo);
        setName("DatabaseLookupAndUpdate");
        setHelpId(HELP_CONTEXT);
        setReturnType(2);

        // Everything is the same as the LookupNode, except that we have an
        // additional argument indicating what the update should be
        FuncArgNode.createArg(this, "Update", 1);

        // Created after Update, so Condition is 0, Update 1 and the output column 2, matching
        // getOutputColumnArg.
        createOutputArg();
        // The base node leaves the cache at 0 unless it is set.
        setLookupCache(LOOKUP_CACHE_NEVER);
    }

    @Override
    public int getOutputColumnArg()
    {
        // Must track the createArg order in the constructor.
        return 2;
    }

    @Override
    public boolean isHasSideEffects()
    {
        return true;
    }
}
