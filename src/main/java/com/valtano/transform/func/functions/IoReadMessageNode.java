/*
 * Defines the ReadMessage read function, whose message runtime holds the endpoint; the endpoint
 * accessors read and write that runtime directly, so the node keeps no copy of its own.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.runtime.func.IoReadMessageRuntimeImpl;

import java.beans.PropertyDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IoReadMessageNode extends IoReadNode {
    private static final Logger _log = LoggerFactory.getLogger(IoReadMessageNode.class);

    public IoReadMessageNode() {
        this(null);
    }

    public IoReadMessageNode(BaseTypeNode parent) {
        super(parent);

        setName("ReadMessage");
        setHelpId("func_ioreadmessage");

        setReturnType(42);
        _variableArgs = false;
    }

    /**
     * Runs from the IoNode constructor, so the runtime exists before this class's constructor body
     * and before any endpoint is set.
     */
    @Override
    public void createIoRuntime() {
        _runtime = new IoReadMessageRuntimeImpl();
    }

    public String getEndpoint() {
        return _runtime.getEndpoint();
    }

    public void setEndpoint(String str) {
        _runtime.setEndpoint(str);
    }

    @Override
    public PropertyDescriptor[] setupPropDescriptors() {

        // The endpoint property name resolves to getEndpoint and setEndpoint here, and it is
        // listed ahead of the inherited properties.
        PropertyDescriptor[] pd = { PropertySupport.createPropertyDescriptor(getClass(), IoWriteMessageNode.ENDPOINT,
                new Object[] { "displayName", Messages.IoMessageNode_Endpoint }) };

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());

    }
}
