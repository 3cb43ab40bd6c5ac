// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.common.monitor;

/**
 * A monitor that shows nothing and is never canceled.
 */
public class NullProgressMonitor implements ProgressMonitor {

    @Override
    public void beginTask(String name, int totalWork) {
    }

    @Override
    public void setTaskName(String name) {
    }

    @Override
    public void worked(int work) {
    }

    @Override
    public void done() {
    }

    @Override
    public boolean isCanceled() {
        return false;
    }
}
