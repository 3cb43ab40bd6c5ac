package com.valtano.base;

import org.eclipse.core.resources.IFolder;

/**
 * Operations on the workspace that an editor (or a program) performs through the runtime.
 */
public interface AppEditorApi
{
    /** Creates the folder (done at once) and returns the action that records it */
    TreeAction createFolderAction(IFolder folder);
}
