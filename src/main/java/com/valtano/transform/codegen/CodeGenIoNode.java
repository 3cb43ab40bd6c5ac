package com.valtano.transform.codegen;

/**
 * The code generation additions for the Io Node.
 */
public interface CodeGenIoNode extends CodeGenExprNode {
    
    /**
     * Returns true if this Io node needs to be replaced with a "dummy" element node because
     *   it represents a single column that is combined with other columns in a leaf.
     * @param context
     * @return
     */
    public boolean needsDummyElem(CodeGenContext context);

}
