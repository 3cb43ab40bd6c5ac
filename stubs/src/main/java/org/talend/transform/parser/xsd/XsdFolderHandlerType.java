// Stand-in for the maker's schema parser library (org.talend.transform.parser.xsd), which can't be had; written from this project's callers.
package org.talend.transform.parser.xsd;

/** Where the structures of a schema go: all in the target folder, or one sub folder per namespace. */
public enum XsdFolderHandlerType {
    FLAT, NAMESPACE
}
