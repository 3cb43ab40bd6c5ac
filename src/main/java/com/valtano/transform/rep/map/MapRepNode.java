/*
 * Representation node for the map format, whose settings are held by a MapRepRuntimeImpl created
 * in the constructor. Export writes a version tag for the map node type before the inherited
 * properties, and import reads that tag first, so the two keep the same order.
 */
package com.valtano.transform.rep.map;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.rep.MapRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapRepNode extends RepNode {

    private static final Logger _log = LoggerFactory.getLogger(MapRepNode.class);
 
    public static final String REP_NAMESPACE_MAP = "urn:valtano:rep:map";

    public static final String STRINGINPUT_DELIMITER = "stringInputDelimiter";

    public static final int CURRENT_VERSION = 1;

 
    public MapRepNode() {
        this(null);
    }

    public MapRepNode(BaseTypeNode type) {
        super(type);

        // The runtime is built from the type found under REP_RUNTIME_MAP and takes this node's
        // name.
        _runtime = new MapRepRuntimeImpl(type.findType(NodeTypeNumbers.REP_RUNTIME_MAP));

        _runtime.setName(getName());
        setPadOutput(true);
    }

    public String getStringInputDelimiter() {
        // The delimiter is stored only in the runtime; the cast relies on _runtime being the
        // MapRepRuntimeImpl set in the constructor.
        return ((MapRepRuntimeImpl)_runtime).getStringInputDelimiter();
    }
    
    public void setStringInputDelimiter(String pStringInputDelimiter) {
        ((MapRepRuntimeImpl)_runtime).setStringInputDelimiter(pStringInputDelimiter);
    }
    
    public void doExport(ImportExportContext context)
            throws IOException {
        final int version = CURRENT_VERSION;

        context.exportVersion(NodeTypeNumbers.REP_MAP, version);

        super.doExport(context);
    }

    public void doImportProperties(ImportExportContext context)
            throws IOException {
        // Reads the version tag written by doExport, passing CURRENT_VERSION, before the inherited
        // properties are read.
        context.importVersion(NodeTypeNumbers.REP_MAP, CURRENT_VERSION);

        super.doImportProperties(context);
    }
}
