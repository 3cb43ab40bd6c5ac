package com.valtano.base.xquery;

/**
 * What an adaptor keeps of a compiled query (or other compiled code) between compiling it and
 * running it.
 */
public interface CompileContext
{
}
