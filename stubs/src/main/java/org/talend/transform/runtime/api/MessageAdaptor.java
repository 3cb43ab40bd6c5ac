// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

/**
 * Supplied by the caller (setMessageAdaptor) to read and write the messages of IoReadMessage and
 * IoWriteMessage map elements from and to a messaging endpoint.
 */
public interface MessageAdaptor {

    /** The next message from the endpoint, as a source of the requested class. */
    Source readMessage(MapExecutionContext ec, Class<? extends Source> sourceClass, int options,
                       String endpoint, Map<String, Object> properties);

    /**
     * Starts a message to the endpoint and returns the result to write it to. With
     * propertiesFollow the properties come later through writeMessageProperties.
     */
    Result writeMessageStart(MapExecutionContext ec, Class<? extends Result> resultClass, int options,
                             String endpoint, boolean propertiesFollow, Map<String, Object> properties);

    void writeMessageProperties(MapExecutionContext ec, Map<String, Object> properties);

    /** The message written to result is complete; send it. */
    void writeMessageFinish(MapExecutionContext ec, StreamResult result, String endpoint,
                            Map<String, Object> properties);
}
