package com.valtano.base;

import java.util.Objects;

import org.eclipse.core.resources.IFile;

/**
 * A file referenced from within a node (for example the struct an element inherits from). Two
 * are equal when they name the same file, so a set holds each referenced file once.
 */
public class SubReferenced
{
    public IFile _file;

    public BaseNode _node;

    public SubReferenced(IFile file, BaseNode node)
    {
        _file = file;
        _node = node;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof SubReferenced && Objects.equals(_file, ((SubReferenced)o)._file);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(_file);
    }
}
