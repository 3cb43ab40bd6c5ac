// Stand-in for the maker's IO library (org.talend.transform.io), which can't be had; written from this project's callers.
package org.talend.transform.io;

/**
 * Where a {@link SaxWriter} is in its document: before the first record, inside the records, or
 * after the end of the document.
 */
public enum SaxWriterState {
    DOCUMENT_BEGIN, RECORD, DOCUMENT_END
}
