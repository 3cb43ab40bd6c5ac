/*
 * Declares the user-interface side that a runtime talks to. AppRuntimeImpl forwards errors,
 * questions, wait cursors and progress to it when one is set, and otherwise logs the message or
 * runs the work directly. Its editor dirty listener calls refreshMainNode only while
 * isSuppressGuiUpdate is false.
 */
package com.valtano.base;

import com.valtano.utillog.Log;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The user interface working with a runtime: shows nodes, errors, questions and results, and
 * holds the dependency manager of the workspace.
 */
public interface AppEditor
{
    AppRuntime getRuntime();

    void setRuntime(AppRuntime runtime);

    AppEditorApi getAppEditorApi();

    DependencyManager getDependencyManager();

    Log getLog();

    void createEditorNodeTypes();

    /**
     * May return null; AppEditorHelper.reportProgress then logs the text, and the runtime's
     * getModalProgressMonitor substitutes a NullProgressMonitor.
     */
    IProgressMonitor getModalProgressMonitor();

    BaseMainNode getCurrentMainNode();

    NodeSelectListener getCurrentMainObjectNodeSelectListener();

    void refreshCurrentMainNode();

    void refreshMainNode(BaseMainNode node);

    void refreshMainNodeDoc(BaseMainNode node);

    void forgetExecStatus(BaseMainNode node);

    /**
     * While this is true, the runtime's editor dirty listener skips refreshMainNode; the runtime
     * also reports suppression whenever it has no editor.
     */
    boolean isSuppressGuiUpdate();

    void suppressGuiUpdateBegin(int options);

    void suppressGuiUpdateEnd(int options);

    /** Runs the action once GUI updates are no longer suppressed */
    void addAfterSuppressGuiUpdateAction(Runnable action);

    void showNode(BaseNode node, int options);

    void showNode(IContainer container, int options);

    void asyncShowProperties(BaseNode node);

    void showPropertySheetReadOnly(BaseNode node);

    void showError(String message, Exception ex);

    void showError(Exception ex, boolean async);

    boolean showQuestion(String title, String question);

    /**
     * Returns an index into choices; a runtime without an editor answers with initialChoice
     * instead.
     */
    int showQuestion(String title, String question, String[] choices, int initialChoice);

    void showResultsDialog(String title, BaseExecutionStatus status);

    void showResultsView(BaseExecutionStatus status);

    void showResultsViewAsync(BaseExecutionStatus status);

    void showWaitCursorWhile(Runnable runnable, int options);

    void showWaitCursorWhileProgress(Runnable runnable, String taskName);

    void showWaitCursorWhileProgress(Runnable runnable, String taskName, int options);
}
