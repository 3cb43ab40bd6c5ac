package com.valtano.base;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The application runtime: the node types, the main nodes of the workspace projects (found,
 * loaded and cached), deferred saving, locking, the worker threads and the link to an editor.
 */
public interface AppRuntime
{
    // Node types

    NodeTypeManager getNodeTypeManager();

    BaseTypeNode getType(int typeNumber);

    /** The type registered under a name used by old file versions */
    BaseTypeNode getOldType(String typeName);

    BaseTypeNode getResourceType(IResource resource);

    TreeAction createTreeAction(String label, int actionType);

    TreeAction createTreeAction(String label, int actionType, IBaseTree tree);

    BaseExecutionStatus createExecutionStatus();

    // Capabilities and counters

    Cap getCapabilities();

    boolean hasCapability(int category, int function);

    BaseCounters getCounters();

    String getPluginId();

    List<String> getClasspathList();

    // Workspace and projects

    IWorkspace getWorkspace();

    IWorkspaceRoot getWorkspaceRoot();

    IProject findProject(String name);

    IProject getCurrentProject();

    void setCurrentProject(IProject project);

    IProject getBuiltinProject();

    ProjectProperties getProjectProperties();

    void handleMessedUpFile(IFile file, String problem);

    // Main nodes

    BaseMainNode findMainNode(IFile file);

    /** A path starting with '/' is a full path, otherwise relative to the current project */
    BaseMainNode findMainNode(String path);

    BaseMainNode findMainNode(IProject project, IPath path);

    BaseMainNode findMainNode(IProject project, String path);

    /** The path is relative to the type's folder in the project (current project if null) */
    BaseMainNode findMainNode(IProject project, BaseTypeNode type, String path);

    BaseMainNode findMainNode(IFile file, BaseTypeNode type, int options);

    BaseMainNode findMainNodeFullPath(String path);

    BaseMainNode findMainNodeFullPath(IPath path);

    void setupMainNode(IFile file, BaseMainNode node, int order)
        throws CoreException;

    void forgetMainNode(BaseMainNode node);

    // Deferred save

    void startDeferredSaveMode(int count);

    void endDeferredSaveMode(IProgressMonitor pm);

    void endDeferredSaveMode(IProgressMonitor pm, int workPerNode);

    boolean isDeferredSaveMode();

    /**
     * Called by a main node about to save itself: in deferred save mode the node is recorded to
     * be saved when the mode ends and true is returned; otherwise false, and the node saves now.
     */
    boolean deferSave(BaseMainNode node);

    boolean isDeferredSaveNode(BaseMainNode node);

    void removeDeferredSaveNode(BaseMainNode node);

    // Locking and threads

    void lock();

    void unlock();

    void disableLockCheck();

    void enableLockCheck();

    void executeRunnable(AppRuntimeRunnable runnable);

    void shutdownSource(Object source, int options);

    void setThreadCountMax(int max);

    // Editor and user interaction

    AppEditor getEditor();

    void setEditor(AppEditor editor);

    AppEditorApi getEditorApi();

    void setEditorApi(AppEditorApi editorApi);

    DirtyListener getDirtyListener();

    boolean hasGui();

    void assertHasGui(String message);

    boolean isRuntimeOnly();

    /** Whether nodes may be written to their files */
    boolean isAllowModifications();

    boolean isSuppressGuiUpdate();

    IProgressMonitor getModalProgressMonitor();

    void showError(String message);

    void showError(Exception ex);

    void showError(String message, Exception ex);

    boolean showQuestion(String title, String question);

    int showQuestion(String title, String question, String[] choices, int initialChoice);

    void showWaitCursorWhile(Runnable runnable, int options);

    void showWaitCursorWhileProgress(Runnable runnable, String taskName);

    void showWaitCursorWhileProgress(Runnable runnable, String taskName, int options);
}
