// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

/**
 * Severity of a status item; the numeric values are bits, so they can be matched by mask.
 */
public enum SeverityLevel {
    OK(0), INFO(1), WARN(2), ERROR(4), FATAL(64);

    private final int _numValue;

    SeverityLevel(int numValue) {
        _numValue = numValue;
    }

    public int getNumValue() {
        return _numValue;
    }

    /** The level of a numeric severity (0, 1, 2, 4 or 64). */
    public static SeverityLevel toSeverityLevel(int numValue) {
        for (SeverityLevel level : values()) {
            if (level._numValue == numValue) {
                return level;
            }
        }
        throw new IllegalArgumentException("Unknown severity: " + numValue);
    }
}
