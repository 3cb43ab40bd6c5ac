package com.valtano.transform.runtime.func;

import com.valtano.transform.runtime.IoStreamRuntimeExecutionContextImpl;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execution state of a message write, holding the dynamic message properties.
 */
public class IoWriteMessageRuntimeExecutionContextImpl
    extends IoStreamRuntimeExecutionContextImpl
{
    final private static Logger _log =
        LoggerFactory.getLogger(IoWriteMessageRuntimeExecutionContextImpl.class);

    /**
     * The dynamic properties for the current message being written.
     */
    protected Map<String, Object> _dynamicProperties;
    
    public void setDynamicProperties(Map<String, Object> dynamicProperties)
    {
        _dynamicProperties = dynamicProperties;
    }
    
    public Map<String, Object> getDynamicProperties()
    {
        return _dynamicProperties;
    }   
}
