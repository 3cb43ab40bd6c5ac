// Stand-in for the maker's IO library (org.talend.transform.io), which can't be had; written from this project's callers.
package org.talend.transform.io;

import javax.xml.transform.Result;

/**
 * A Result that receives an object instead of a stream; it can also carry the output stream or
 * writer a writer should write to.
 */
public class ObjectResult implements Result {

    private Object _object;

    private String _systemId;

    public ObjectResult() {
    }

    public ObjectResult(Object object) {
        _object = object;
    }

    public Object getObject() {
        return _object;
    }

    public void setObject(Object object) {
        _object = object;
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
