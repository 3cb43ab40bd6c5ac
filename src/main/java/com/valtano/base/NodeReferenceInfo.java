/*
 * Pairs the file that holds a reference with the file it points to. Equality and hashing cover
 * both files, so duplicate pairs collapse in hashed collections.
 */
package com.valtano.base;

import java.util.Objects;

import org.eclipse.core.resources.IFile;

/**
 * One reference from a file to another file.
 */
public class NodeReferenceInfo
{
    public IFile _referencingFile;

    public IFile _referencedFile;

    public NodeReferenceInfo(IFile referencingFile, IFile referencedFile)
    {
        _referencingFile = referencingFile;
        _referencedFile = referencedFile;
    }

    @Override
    public boolean equals(Object o)
    {
        // Direction matters, so A -> B is not equal to B -> A. Two null files compare equal.
        return o instanceof NodeReferenceInfo && Objects.equals(_referencingFile, ((NodeReferenceInfo)o)._referencingFile)
            && Objects.equals(_referencedFile, ((NodeReferenceInfo)o)._referencedFile);
    }

    @Override
    public int hashCode()
    {
        // Built from both public fields, so changing one while the object sits in a hashed set
        // leaves it under the old hash.
        return Objects.hash(_referencingFile, _referencedFile);
    }

    @Override
    public String toString()
    {
        return _referencingFile + " -> " + _referencedFile; //$NON-NLS-1$
    }
}
