/*
 * Defines the ReadURL read function; the URL lives on the IoReadRuntimeImpl made by
 * IoReadNode.createIoRuntime, and this node exposes it as a bean property by delegating to that
 * runtime.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.runtime.HasUrl;
import com.valtano.transform.runtime.func.IoReadRuntimeImpl;

import java.beans.PropertyDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read from a URL.
 * 
 */
public class IoReadUrlNode extends IoReadNode implements HasUrl {
    private static final Logger _log = LoggerFactory.getLogger(IoReadUrlNode.class);

    public IoReadUrlNode() {
        this(null);
    }

    public IoReadUrlNode(BaseTypeNode parent) {
        super(parent);

        setName("ReadURL");
        setHelpId("func_ioreadurl");

        setReturnType(42);
        _variableArgs = false;
    }

    @Override
    public String getUrl() {
        // The cast holds because the IoNode constructor calls createIoRuntime before this
        // constructor runs.
        return ((IoReadRuntimeImpl)_runtime).getUrl();
    }

    @Override
    public void setUrl(String str) {
        ((IoReadRuntimeImpl)_runtime).setUrl(str);
    }

    @Override
    public PropertyDescriptor[] setupPropDescriptors() {

        // Adds the URL property ahead of the inherited ones; its name comes from IoWriteUrlNode,
        // so both nodes share it.
        PropertyDescriptor[] pd = { PropertySupport.createPropertyDescriptor(getClass(), IoWriteUrlNode.URL,
                new Object[] { "displayName", Messages.IoReadUrlNode_URL }) };

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }
}
