package com.valtano.base;

import org.eclipse.core.resources.IFile;

/**
 * What a main node knows of its place in the repository: the file it is stored in.
 */
public class ReposDelegate
{
    protected IFile _resource;

    public IFile getResource()
    {
        return _resource;
    }

    public void setResource(IFile resource)
    {
        _resource = resource;
    }
}
