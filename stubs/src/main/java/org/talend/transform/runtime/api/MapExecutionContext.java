// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.talend.transform.runtime.common.StatusItem;

/**
 * Everything one run of a map needs: source, result, execution properties, inputs and outputs
 * by map element, and the status the run reports to.
 */
public interface MapExecutionContext {

    Source getSource();

    void setSource(Source source);

    Result getResult();

    void setResult(Result result);

    Map<String, Object> getExecutionProperties();

    void setExecutionProperties(Map<String, Object> properties);

    ExecutionStatus getExecutionStatus();

    MessageAdaptor getMessageAdaptor();

    void setMessageAdaptor(MessageAdaptor adaptor);

    void addInputFile(String mapElemPath, File file);

    void addInputUrl(String mapElemPath, String url);

    void addOutputFile(String mapElemPath, File file);

    void addOutputUrl(String mapElemPath, String url);

    /** Describes the map element an item is about. */
    StatusItem addMapNode(StatusItem item, String mapElem);

    List<?> getValueSets();
}
