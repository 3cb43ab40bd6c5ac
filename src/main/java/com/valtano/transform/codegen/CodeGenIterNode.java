package com.valtano.transform.codegen;

/**
 * Code generation additions for the Iter node
 */
public interface CodeGenIterNode extends CodeGenExprNode {

   
    /**
     * Returns true if a recursive call has been emitted.
     * 
     * @return
     */
    public boolean isRecursiveCallEmitted();
    
    /**
     * Records the flag that isRecursiveCallEmitted reports.
     */
    public void setRecursiveCallEmitted(boolean val);
    
    /**
     * Returns the recursion type.
     * 
     * @return
     */
    public int getRecursiveType();

    /**
     * Generates an "iterating" call to a function caused by the use of the "recurse" name of an elem or
     * attr.
     * 
     * @param context
     * @param gcc
     */
    public void generateRecursiveCall(CodeGenContext context, GenerateCallContext gcc);

}
