// Stand-in for the maker's schema parser library (org.talend.transform.parser), which can't be had; written from this project's callers.
package org.talend.transform.parser;

/**
 * Progress of a schema parse: a task of steps, subtasks of steps over items, and cancellation
 * asked by the user.
 */
public interface ParserProgressMonitor {

    void beginTask(String taskName, int taskSteps);

    void beginSubTask(String subTaskName, int subTaskSteps, int subTaskItems);

    void beginItem(String itemName);

    void doneItem();

    void done();

    boolean isCancelled();

    void setCanceled(boolean canceled);
}
