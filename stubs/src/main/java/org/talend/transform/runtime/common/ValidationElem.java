// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

/**
 * A validation rule of a map element, reported through status items. At run time it is rebuilt
 * from the report list the generated query passes (see MapExecutionRuntimeContext).
 */
public interface ValidationElem {

    void setCode(int code);

    void setSeverity(SeverityLevel severity);

    void addDescription(int reason, String name, String value);

    /** The index in the report list after this element. */
    int getNextIndex();

    /** Adds the report to statusItem, or at the top of the status when it is null. */
    StatusItem addSingleReport(StatusItem statusItem);
}
