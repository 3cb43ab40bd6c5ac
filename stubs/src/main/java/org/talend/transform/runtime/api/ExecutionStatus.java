// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

import com.valtano.base.BaseExecutionStatus;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;

/**
 * The outcome of a map or structure run: status items and the highest severity among them.
 */
public interface ExecutionStatus {

    /** Numeric severity of the worst item (0 ok, 1 info, 2 warn, 4 error, 64 fatal). */
    int getOverallSeverity();

    SeverityLevel getHighestSeverityLevel();

    /** True when nothing worse than info was reported. */
    boolean isOK();

    /** The items, or null when none was added. */
    List<StatusItem> getStatusItems();

    /** The item at index i of getStatusItems. */
    default StatusItem getItem(int i) {
        return getStatusItems().get(i);
    }

    StatusItem createStatusItem(SeverityLevel severity, int errorCode);

    StatusItem addItem(int severity, int errorCode);

    StatusItem addItem(SeverityLevel severity, int errorCode, Throwable exception);

    /** Adds the items of another status that this one does not hold yet. */
    void add(BaseExecutionStatus status);

    int getCausingActivity();

    void setCausingActivity(int activity);

    Section getSection();

    RuntimeEngine getRuntime();

    MapExecutionContext getMapExecutionContext();

    void exportToXml(Writer w) throws IOException;
}
