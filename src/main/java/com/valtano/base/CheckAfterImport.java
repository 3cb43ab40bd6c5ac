package com.valtano.base;

import java.io.IOException;

import org.eclipse.core.resources.IFile;

/**
 * A main node that checks (and where it can, repairs) itself once it has been read from its file.
 */
public interface CheckAfterImport
{
    void checkAfterImport(IFile file) throws IOException;
}
