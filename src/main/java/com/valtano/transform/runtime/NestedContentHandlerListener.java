package com.valtano.transform.runtime;

/**
 * Implemented by content handlers that need to know when another content handler is installed for nested output.
 */
public interface NestedContentHandlerListener
{
    /**
     * Called when a nested content handler is about to receive the output
     */
    public void switchToNested();

}
