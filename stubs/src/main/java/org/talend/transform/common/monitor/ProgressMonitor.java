// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.common.monitor;

/**
 * Progress of a long task, which the user may cancel.
 */
public interface ProgressMonitor {

    void beginTask(String name, int totalWork);

    void setTaskName(String name);

    void worked(int work);

    void done();

    boolean isCanceled();
}
