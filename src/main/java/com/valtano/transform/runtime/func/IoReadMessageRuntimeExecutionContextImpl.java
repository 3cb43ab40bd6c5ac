package com.valtano.transform.runtime.func;

import com.valtano.transform.runtime.IoStreamRuntimeExecutionContextImpl;

import java.util.Map;

/**
 * Execution state of a message read, holding the properties of the message being read (filled by
 * the message adaptor, emitted by the EmitPropsFilter).
 */
public class IoReadMessageRuntimeExecutionContextImpl
    extends IoStreamRuntimeExecutionContextImpl
{
    /** The properties of the current message */
    protected Map<String, Object> _properties;

    public void setProperties(Map<String, Object> properties)
    {
        _properties = properties;
    }

    public Map<String, Object> getProperties()
    {
        return _properties;
    }
}
