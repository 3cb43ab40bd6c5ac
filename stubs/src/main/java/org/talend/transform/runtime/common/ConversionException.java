// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

import org.talend.transform.runtime.api.ExecutionStatus;

/**
 * A value could not be converted between its data format and its XML form.
 */
@SuppressWarnings("serial")
public class ConversionException extends Exception {

    /** Status item code of a value that does not match its data format. */
    public static final int CODE = 504;

    public ConversionException(String message) {
        super(message);
    }

    /** Reports this failure as a status item of the given severity. */
    public void report(ExecutionStatus status, SeverityLevel severity) {
        StatusItem item = status.addItem(severity, CODE, this);
        item.addDescription(201, null, getMessage());
    }
}
