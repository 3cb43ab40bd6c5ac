/*
 * Choice expression node contract with a readable and writable auto-emit flag.
 */
package com.valtano.transform.codegen;

public interface CodeGenChoiceNode extends CodeGenExprNode {
    public boolean isAutoEmit();

    public void setAutoEmit(boolean val);
}
