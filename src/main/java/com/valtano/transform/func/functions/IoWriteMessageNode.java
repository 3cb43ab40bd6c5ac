/*
 * Defines the WriteMessage write function, which keeps the endpoint, message properties and the
 * write-context-properties flag on an IoWriteMessageRuntimeImpl and exposes them as bean
 * properties by delegating to it. The constructor replaces the IoWriteRuntimeImpl built by
 * IoWriteNode.createIoRuntime, so every accessor here works on the replacement runtime. Offset and
 * length arguments are not created, since IoWriteNode turns them off.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.func.IoWriteMessageRuntimeImpl;

import java.beans.PropertyDescriptor;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write a message with properties.
 * 
 */
public class IoWriteMessageNode extends IoWriteNode {
    private static final Logger _log = LoggerFactory.getLogger(IoWriteMessageNode.class);

    /**
     * Bean property names matched to the accessors below; ENDPOINT is also used by
     * IoReadMessageNode.
     */
    public static final String  ENDPOINT = "endpoint";
    public static final String  PROPERTIES = "properties";
    public static final String  WRITE_CONTEXT_PROPERTIES = "writeContextProperties";

    public IoWriteMessageNode() {
        this(null);
    }

    public IoWriteMessageNode(BaseTypeNode parent) {
        super(parent);

        setName("WriteMessage");
        setHelpId("func_iowritemessage");

        setVariableArgs(false);
        
        // This runs after the IoNode constructor has already called createIoRuntime, so it
        // discards that runtime; the casts to IoWriteMessageRuntimeImpl below depend on it.
        _runtime = new IoWriteMessageRuntimeImpl();
    }

    @Override
    public IoRuntime setupIoRuntime(MapExecutionContextInternal mapExecutionContext, ExprNode rootExprHolder,
            boolean nested) {
        // The base call binds expression, nesting, offset, length and rep onto the same runtime
        // object that is returned here.
        super.setupIoRuntime(mapExecutionContext, rootExprHolder, nested);
        
        _runtime.setEndpoint(getEndpoint());
        return _runtime;
    }

    public String getEndpoint() {
        return _runtime.getEndpoint();
    }

    public void setEndpoint(String str) {
        _runtime.setEndpoint(str);
    }

    /**
     * Requires the runtime set in the constructor; any other runtime type would fail the cast with
     * ClassCastException.
     */
    public Map<String, Object> getProperties() {
        return ((IoWriteMessageRuntimeImpl) _runtime).getProperties();
    }

    public void setProperties(Map<String, Object> props) {
        ((IoWriteMessageRuntimeImpl) _runtime).setProperties(props);
    }

    public boolean isWriteContextProperties() {
        return ((IoWriteMessageRuntimeImpl) _runtime).isWriteContextProperties();
    }

    public void setWriteContextProperties(boolean writeExecutionContextProperties) {
        ((IoWriteMessageRuntimeImpl) _runtime).setWriteContextProperties(writeExecutionContextProperties);
    }

    @Override
    public PropertyDescriptor[] setupPropDescriptors() {
        // The message properties are placed ahead of the inherited ones.
        PropertyDescriptor[] pd = {
                PropertySupport.createPropertyDescriptor(getClass(), IoWriteMessageNode.ENDPOINT,
                        new Object[] { "displayName", Messages.IoMessageNode_Endpoint }),
                PropertySupport.createPropertyDescriptor(getClass(), IoWriteMessageNode.PROPERTIES,
                        new Object[] { "displayName", Messages.IoMessageNode_Properties }),
                PropertySupport.createPropertyDescriptor(getClass(), IoWriteMessageNode.WRITE_CONTEXT_PROPERTIES,
                        new Object[] { "displayName", Messages.IoWriteMessageNode_WriteContextProperties }) };
        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
        
    }


}
