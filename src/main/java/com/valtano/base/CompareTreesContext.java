package com.valtano.base;

/**
 * State carried through a comparison of a derived tree with its original.
 */
public class CompareTreesContext
{
    /** Compare with the read-only children of the original */
    public boolean _origUseReadOnly;

    /** Option bits of the comparing code */
    public int _userData;
}
