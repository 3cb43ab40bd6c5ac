package com.valtano.transform;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A main node of the transform application (structure, map, user function): one file of a
 * project, with parsing state and dependency tracking.
 */
public interface TransformMainNode extends BaseMainNode
{
    /** Changes each time a node this one depends on changes */
    int getDependencyIncarnation();

    /** Changes each time this node is modified */
    int getIncarnation();

    int getParsingState();

    void setParsingState(int state);

    boolean isInParsingState(int state);

    void addToParsingState(int state);

    void removeFromParsingState(int state);

    boolean isImporting();

    boolean isSaved();

    void setSaved(boolean saved);

    AppEditor getEditor();

    boolean isNeedsRootIoExpr(RuntimeElemNode elemNode);

    void parseExprTreesAfterImport(ExecutionStatusInternal status, IProgressMonitor pm, int userData);

    void validateDocRefs(RuntimeElemNode elemNode, boolean validateForInput);

    void setNeedsRootIoExpr(RuntimeElemNode elemNode, boolean newValue);

    void uiSave();

    void uiValidate(int options);

    /** Validates the node into the results, as uiValidate does without showing them */
    default void uiValidate(int options, ExecutionStatusInternal results)
    {
        ((BaseNodeImpl)this).doValidate(options, results);
    }

    /** The path in the workspace without the file extension */
    default String getFullIdentifyingPathSansExt()
    {
        return BaseTypeNode.removeExtensionStatic(getFullIdentifyingPath());
    }

    /** Name shown in lists: the name without the extension */
    default String listDisplayString()
    {
        return getUserName();
    }
}
