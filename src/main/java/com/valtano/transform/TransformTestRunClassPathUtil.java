/*
 * Rebuilds a project's stored classpath list so a test run sees the compiled output of the code
 * folders under poms/code, plus a system routines jar. check refreshes poms/code, loads the list
 * through ClasspathModel, removes earlier beans, routines and poms/code entries, appends the
 * target or classes folder URLs found now, appends the jar URL, and saves only when a step reports
 * a change. A null AppRuntime selects the ClasspathModel overloads without a runtime, both on load
 * and on save. Workspace CoreExceptions are rethrown wrapped in RuntimeException.
 */
package com.valtano.transform;

import com.valtano.base.AppRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class TransformTestRunClassPathUtil {
	
	/**
	 * Within a code container, classes is used in place of target whenever it holds at least one
	 * member.
	 */
	private static final String TARGET_FOLDER = "target"; //$NON-NLS-1$
	private static final String CLASSES_FOLDER = "classes"; //$NON-NLS-1$
	
	private static final String CODE_PATH = "poms/code"; //$NON-NLS-1$
	/**
	 * Suffixes joined to the project URL to form the beans and routines target URLs that cleaning
	 * removes.
	 */
	private static final String ROUTINES_PROJECT_SUFFIX = "_ROUTINES"; //$NON-NLS-1$
	private static final String BEANS_PROJECT_SUFFIX = "_BEANS"; //$NON-NLS-1$
	
	public static void check(final IProject prj, final AppRuntime runtime) {		
		// The refresh comes first so the later members() scans see folders written to disk outside
		// the workspace.
		refreshCodeFolder(prj);

		List<String> classpath = getClasspathList(prj, runtime);						
		boolean dirty = false;
		
		// Removal runs before addition so entries found again are not listed twice; dirty turns
		// true whenever anything is removed or added, so re-adding identical entries still causes
		// a save.
		dirty |= cleanStudioCodeResources(prj, classpath);
		dirty |= addStudioCodeResources(prj, classpath);
		dirty |= addSystemRoutinesUrl(classpath);				
		
		if (dirty) {
			saveClasspathList(prj, classpath, runtime);
		}
	}
	
	public static void check(final IProject prj) {		
		check(prj, null);
	}
	
	private static List<String> getClasspathList(final IProject prj, final AppRuntime runtime) {
		try {
			return runtime == null ? ClasspathModel.getClasspathList(prj) : ClasspathModel.getClasspathList(runtime, prj);
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static void saveClasspathList(final IProject prj, final List<String> classpath, final AppRuntime runtime) {
		if (runtime == null) {
			ClasspathModel.saveClasspathList(prj, classpath);
		} else {
			ClasspathModel.saveClasspathList(runtime, prj, classpath);
		}
	}
	
	private static void refreshCodeFolder(final IProject prj) {
		try {
			IResource codeFolder = prj.findMember(CODE_PATH);
			if (codeFolder != null) {
				// DEPTH_INFINITE refreshes the whole subtree; when poms/code is absent nothing is
				// refreshed.
				codeFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static boolean cleanStudioCodeResources(final IProject prj, final List<String> classpath) {
		String beansTarget = getStudioCodeTargetUrl(prj, BEANS_PROJECT_SUFFIX);
		String routinesTarget = getStudioCodeTargetUrl(prj, ROUTINES_PROJECT_SUFFIX);
		// For a project URL U this prefix is U/poms/code, while the exact matches are
		// U_BEANS/target and U_ROUTINES/target.
		String codesFolder = new StringBuilder()
				.append(ClasspathModel.resourceToUrl(prj))
				.append("/") //$NON-NLS-1$
				.append(TransformTestRunClassPathUtil.CODE_PATH)
				.toString();
		return cleanCodeResources(classpath, resource -> {
			if (resource.equals(beansTarget) || resource.equals(routinesTarget) || resource.startsWith(codesFolder)) {
				return true;
			}

			return false;
		});
	}
	
	
	private static boolean addStudioCodeResources(final IProject prj, final List<String> classpath) {
		boolean dirty = false;
			
		for (String codeResource : getStudioCodeResources(prj)) {
			classpath.add(codeResource);
			dirty = true;
		}
		
		return dirty;
	}
	
	private static List<String> getStudioCodeResources(final IProject prj) {
		try {
			List<String> urls = new ArrayList<>();
			// Only direct child folders of poms/code start a search; plain files there are
			// skipped.
			IContainer code = (IContainer) prj.findMember(new Path(CODE_PATH));
			if (code != null) {				
				for (IResource res : code.members()) {
					if (res instanceof IContainer) {
						addStudioTargetResources((IContainer) res, urls);
					}
				}
			}
			return urls;
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static void addStudioTargetResources(final IContainer container, List<String> urls) {
		if (container == null) {
			return;
		}
		
		try {
			// Recursion stops at the first level that has a target member, so folders below that
			// level are never visited.
			IResource target = container.findMember(TARGET_FOLDER);
			if (target == null) {
				for (IResource jarFolder : container.members()) {
					if (jarFolder instanceof IContainer) {
						addStudioTargetResources((IContainer) jarFolder, urls);
					}
				}
			} else {
				IResource classes = ((IContainer) target).findMember(CLASSES_FOLDER);
				// Example: target/classes holding files adds the classes URL; an empty or missing
				// classes folder adds the target URL instead.
				if (classes != null && ((IContainer) classes).members().length > 0) {
					urls.add(ClasspathModel.resourceToUrl(classes));
				} else {
					urls.add(ClasspathModel.resourceToUrl(target));
				}
			}
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static boolean cleanCodeResources(final List<String> classpath, Predicate<String> filter) {
		boolean dirty = false;

		// Iterator.remove deletes in place without a ConcurrentModificationException, so the list
		// passed in must support removal.
		for (Iterator<String> it = classpath.iterator(); it.hasNext();) {
			String ref = it.next();

			if (filter.test(ref)) {
				it.remove();
				dirty = true;
			}
		}

		return dirty;
	}
	
	private static String getStudioCodeTargetUrl(IProject prj, String typeSuffix) {
		String prjResource = ClasspathModel.resourceToUrl(prj);

		return new StringBuilder()
				.append(prjResource)
				.append(typeSuffix)
				.append("/")
				.append(TARGET_FOLDER)
				.toString();
	}

	private static boolean addSystemRoutinesUrl(List<String> classpath)
	{
		File file = JavaBuildProviderManager.getSystemRoutinesJarFile();
		// A null or nonexistent jar leaves the list unchanged and reports no change.
		if (file == null || !file.exists())
		{
			return false;
		}
		
		classpath.add(file.toURI().toASCIIString());
		return true;
	}
	
}
