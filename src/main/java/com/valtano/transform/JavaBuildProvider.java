/*
 * Contract for a plugin that builds Java code and supplies a system routines jar.
 */
package com.valtano.transform;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public interface JavaBuildProvider
{
	public void build(IProgressMonitor monitor) throws Exception;

	public File getSystemRoutinesJarFile();
}
