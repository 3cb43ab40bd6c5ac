// Stand-in for the maker's IO library (org.talend.transform.io), which can't be had; written from this project's callers.
package org.talend.transform.io;

import javax.xml.transform.Source;

/**
 * A Source holding an object (e.g. a list of maps or an Avro record) instead of a stream.
 */
public class ObjectSource implements Source {

    private final Object _object;

    private String _systemId;

    public ObjectSource(Object object) {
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
