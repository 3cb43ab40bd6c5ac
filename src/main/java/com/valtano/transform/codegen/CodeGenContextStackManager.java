package com.valtano.transform.codegen;

/**
 * There is one of these per code generation. It is the thing that manages the
 * stack and continues on the iteration flow.
 */
public interface CodeGenContextStackManager {

    /**
     * Each push is balanced by a pop of the same context element.
     */
    public void push(CodeGenContext context, CodeGenContextElem contextElem);

    public void pop(CodeGenContext context, CodeGenContextElem contextElem);

    /**
     * Called once per code generation, after all pushes and pops.
     */
    public void finish(CodeGenContext context);

}
