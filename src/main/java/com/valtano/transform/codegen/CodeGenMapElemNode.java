package com.valtano.transform.codegen;

/**
 * Code generation additions for the map elem node
 */
public interface CodeGenMapElemNode extends CodeGenBaseNode {

    /**
     * Returns if this node is optional (per the DB layout or structure).
     * 
     * @return
     */
    public boolean isOptionalLeaf();
    
    /**
     * Sets the value that isOptionalLeaf reports.
     */
    public void setOptionalLeaf(boolean optionalLeaf);
    
    /**
     * Sets whether this map elem requires its own "rep" output section, per the
     * RepRuntime interface. 
     */
    public void setRequiresIterOutput(boolean b);
    
    /**
     * Reports the flag stored by setRequiresIterOutput.
     */
    public boolean isRequiresIterOutput();
    
}
