// Stand-in for the maker's IO library (org.talend.transform.io), which can't be had; written from this project's callers.
package org.talend.transform.io;

/**
 * Receives the problems a {@link SaxWriter} can write past.
 */
public interface SaxWriterErrorHandler {

    void warning(SaxWriterError error);

    void error(SaxWriterError error);
}
