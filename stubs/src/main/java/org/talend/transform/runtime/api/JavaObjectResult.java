// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

import javax.xml.transform.Result;

/**
 * A map output received as a Java object; the writer sets it when the run ends.
 */
public class JavaObjectResult implements Result {

    private Object _object;
    private String _systemId;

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
