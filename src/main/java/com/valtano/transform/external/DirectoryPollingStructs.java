/*
 * Rebuilds the repository structure node that describes a polled file. execute looks up the struct
 * node type, deletes any existing node at the fixed path, then creates a new node there. It names
 * the node, fills it from the DirectoryPollingStruct class and saves it.
 */
package com.valtano.transform.external;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PathUtils;
import com.valtano.transform.ExecutableInRuntime;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.java.JavaClassStructReader;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.StructNode;

import org.eclipse.core.runtime.Path;

/**
 * Creates the repository structure node for directory polling
 */
public class DirectoryPollingStructs implements ExecutableInRuntime
{
    public static final String DIRECTORY_POLLING   = "DirectoryPolling";
    /**
     * Full repository path, built as "Executable Structures", the path separator and then
     * "DirectoryPolling"; it is used both to find the old node and to create the new one.
     */
    public static final String FDIRECTORY_POLLING  = "Executable Structures" 
                                                       + PathUtils.SEPARATOR_CHAR 
                                                       + DIRECTORY_POLLING;

    public DirectoryPollingStructs()
    {
    }

    @Override
    public void execute(RuntimeEngineInternal rti)
    {
        BaseTypeNode nodeType = rti.getType(NodeTypeNumbers.STRUCT);

        // Deleting first means each run rebuilds the node from the current DirectoryPollingStruct
        // class rather than keeping a stale copy.
        StructNode sn = rti.findStruct(FDIRECTORY_POLLING);
        // If the node already exists, delete it
        if (sn != null)
        {
            sn.uiDelete();
        }

        // Create the node
        sn = (StructNode)nodeType.createMainNode(null,
                                                   new Path(FDIRECTORY_POLLING),
                                                   false);
        sn.setName(DIRECTORY_POLLING);
        // The node's contents come from the struct class itself, so changing that class's fields
        // changes this structure the next time execute runs.
        JavaClassStructReader.readClass(DirectoryPollingStruct.class, sn);
        sn.modified(0);
        // Nothing is persisted until this call, after the name and contents are set.
        sn.uiSave();
    }
}
