/*
 * Node type of namespace entries; passes runtime, type number and name to BaseTypeNode unchanged.
 */
package com.valtano.transform.namespacecontainer;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseTypeNode;

/** The node type of a namespace (222) */
public class NamespaceTypeNode extends BaseTypeNode
{
    public NamespaceTypeNode(AppRuntime runtime, int typeNumber, String name)
    {
        super(runtime, typeNumber, name);
    }
}
