// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

import java.util.List;

/**
 * One problem or remark reported by a run: severity, code, location and descriptions.
 */
public interface StatusItem {

    int getSeverity();

    int getCode();

    /** 0 unknown, 1 input, 2 output. */
    int getSide();

    String getSystemId();

    int getLineNumber();

    int getColumnNumber();

    Throwable getException();

    /** The descriptions, most important first. */
    List<DescriptionItem> getDescriptionItems();

    List<StatusItem> getContainedItems();

    void addItem(StatusItem item);

    DescriptionItem addDescription(String name, Object description);

    DescriptionItem addDescription(int reason, String name, Object description);

    /** Describes a node by its main node type and path and its own type and path (any may be 0/null). */
    void addNode(int reason, int mainType, String mainPath, int nodeType, String nodePath);

    void setSystemId(String systemId);

    void setLineNumber(int lineNumber);

    void setColumnNumber(int columnNumber);

    void setByteOffset(int offset);

    void setSequenceNumber(int sequenceNumber);

    void setValidateCode(int validateCode);
}
