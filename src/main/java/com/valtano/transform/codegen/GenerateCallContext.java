package com.valtano.transform.codegen;

/**
 * The context for generating code.
 */
public class GenerateCallContext
{
    // Whether to force a cast on the generated result
    public boolean _forceCast;

    // Suppress trace reporting
    public boolean _suppressTrace;

    // Whether this failed (this is after an attempt at generating)
    public boolean _failed;

    // Whether to use a missing element check
    public boolean _useMissingElemCheck;

    // Do nothing by default
    public void emitStartTextIfRequired(StringBuffer sb) {
    }

}
