// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/** Whether an IO configuration reads a map's input or writes its output. */
public enum Direction {
    INPUT, OUTPUT
}
