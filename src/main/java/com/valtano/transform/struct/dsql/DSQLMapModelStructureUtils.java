/*
 * Resolves a DSQL map's input or output structure path to a workspace file, then loads that file's
 * structure through the editor runtime. getStructure builds on getStructureFile and returns null
 * when the file is absent or the loaded node is not a StructNode.
 */
package com.valtano.transform.struct.dsql;

import com.valtano.base.BaseMainNode;
import com.valtano.transform.EditorApi;
import com.valtano.transform.struct.StructNode;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.talend.transform.dsql.map.model.DSQLMap;

public class DSQLMapModelStructureUtils {

    public static IFile getStructureFile(DSQLMap dsqlMap, boolean input) {
        String structurePath = input ? dsqlMap.getInputStructurePath() : dsqlMap.getOutputStructurePath();
        IContainer ws = ResourcesPlugin.getWorkspace().getRoot();
        // The portable path is resolved from the workspace root, and the returned handle need not
        // exist yet.
        return ws.getFile(Path.fromPortableString(structurePath));
    }

    public static StructNode getStructure(DSQLMap dsqlMap, boolean input) {
        IFile file = getStructureFile(dsqlMap, input);
        // The handle can point to a missing resource, so existence is checked before loading.
        if (file != null && file.exists()) {
            BaseMainNode structure = EditorApi.getEditorApi().getRuntime().findMainNode(file);
            if (structure instanceof StructNode) {
                return (StructNode) structure;
            }
        }
        return null;
    }
}
