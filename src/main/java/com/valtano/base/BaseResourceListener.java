package com.valtano.base;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Told about changes of workspace resources, by full path.
 */
public interface BaseResourceListener
{
    void moved(IPath movedTo, IPath movedFrom);

    void deleted(IPath deletedFrom);

    void modified(IPath path);

    /** The resources were imported into the project */
    void imported(IProject project, Set<IPath> paths);
}
