// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

import javax.xml.transform.Source;

/**
 * A map input given as a Java object (a Map, an Avro record, a bean...) instead of a stream.
 */
public class JavaObjectSource implements Source {

    private final Object _object;
    private String _systemId;

    public JavaObjectSource(Object object) {
        _object = object;
    }

    public Object getObject() {
        return _object;
    }

    @Override
    public void setSystemId(String systemId) {
        _systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }
}
