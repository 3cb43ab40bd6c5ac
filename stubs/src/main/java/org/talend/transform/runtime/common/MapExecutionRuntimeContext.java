// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The execution context of the map running on the current thread, as the runtime support
 * functions see it (see MapExecutionRuntimeContextManager).
 */
@SuppressWarnings("rawtypes")
public interface MapExecutionRuntimeContext {

    Map<String, Object> getExecutionProperties();

    /** The variables set by the map while it runs; null until the first is set. */
    Map<String, String> getVariableMap();

    void setVariableMap(Map<String, String> map);

    void saveOutputValue(String elem, Object value, Object context);

    Object getSavedOutputValue(String elem, Object context);

    void saveOutputIterValues(String elem, List values, List contexts);

    List getSavedOutputIterValues(String elem, Object context);

    void resetIterSaved(Object context);

    /** Rebuilds the validation element serialized in list from startIndex. */
    ValidationElem getValidationElem(List<?> list, int startIndex);

    /** A validation element of the line and column in list, about mapElemPath. */
    ValidationElem getValidationElem(List<?> list, String mapElemPath);

    StatusItem addItem(SeverityLevel severityLevel, int errorCode, Throwable exception);

    StatusItem addMapNode(StatusItem item, String mapElem);

    List<StatusItem> getStatusItems();

    /** The values remembered for a validation against a list of values. */
    Set<String> getValueSet(int valueMapInd);

    DateConverter getDateConverter();

    BinaryConverter getBinaryConverter();

    /** The items of a value of the query engine. */
    List<Object> sequenceToList(Object values);

    String valueToString(Object obj);
}
