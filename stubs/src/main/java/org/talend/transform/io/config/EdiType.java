// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/** The EDI standard of an EDI representation. */
public enum EdiType {
    EDIFACT, X12
}
