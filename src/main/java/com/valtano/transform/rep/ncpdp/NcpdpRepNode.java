/*
 * Representation node for NCPDP: the reading and writing belong to the NcpdpRepRuntimeImpl it
 * creates, and export and import add only a version record for the node type ahead of what RepNode
 * writes and reads.
 */
package com.valtano.transform.rep.ncpdp;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.rep.NcpdpRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;

import java.io.IOException;

/**
 * Representation node for NCPDP; the reading and writing is done by its runtime.
 */
public class NcpdpRepNode extends RepNode
{
    /** Configuration version */
    public static final int CURRENT_VERSION = 1;

    public NcpdpRepNode()
    {
        this(null);
    }

    public NcpdpRepNode(BaseTypeNode type)
    {
        super(type);
        _runtime = new NcpdpRepRuntimeImpl(type.findType(NodeTypeNumbers.REP_RUNTIME_NCPDP));
        // The runtime takes this node's name.
        _runtime.setName(getName());
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        // The version is written before the superclass part; doImportProperties reads it back in
        // the same position.
        context.exportVersion(NodeTypeNumbers.REP_NCPDP, CURRENT_VERSION);
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        context.importVersion(NodeTypeNumbers.REP_NCPDP, CURRENT_VERSION);
        super.doImportProperties(context);
    }
}
