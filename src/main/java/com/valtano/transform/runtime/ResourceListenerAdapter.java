/*
 * Supplies empty implementations of the resource listener callbacks so subclasses override only
 * the ones they need; findReferencingFiles reports that no files reference the given ones.
 */
package com.valtano.transform.runtime;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class ResourceListenerAdapter extends AbstractResourceListener {
	public ResourceListenerAdapter() {
		super();
	}

	public void moved(IPath movedTo, IPath movedFrom) {
	}

	public void deleted(IPath deletedFrom) {
	}

	public void imported(IProject importedTo, Set<IPath> importedSet) {
	}

	public void modified(IPath path) {
	}

	public Set<IFile> findReferencingFiles(IFile[] files) {
		return Collections.emptySet();
	}


}
