package com.valtano.transform.codegen;

import com.valtano.base.BaseNode;
import com.valtano.transform.map.MapElemNode;

/**
 * The root class for the code gen nodes.
 */
public interface CodeGenBaseNode extends BaseNode {
    /** If the children are handled by the parent, set this to true */
    public static final boolean EMPTY = true;

    /**
     * Returns the map element this node generates code for.
     */
    public abstract MapElemNode getMapElemNode();

    public abstract void setMapElemNode(MapElemNode input);

    public abstract CodeGenContext createContext(CodeGen codeGen);

    public abstract GenerateCallContext generate(CodeGenContext cgContext, GenerateCallContext parentGcc);

    /**
     * Sets the flag read by isEmpty(); a true value means the parent handles the children,
     * matching EMPTY.
     */
    public abstract void setEmpty(boolean val);

    public abstract boolean isEmpty();

    public abstract CodeGenContext getContext();
}
