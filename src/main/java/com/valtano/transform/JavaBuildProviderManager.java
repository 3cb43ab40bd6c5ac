/*
 * Loads the JavaBuildProvider plugins registered for an extension point and hides them behind
 * static calls. The first static call creates the single instance. That instance reads the
 * registry once and keeps the loaded providers in the list. build runs every provider in turn, and
 * the jar lookup uses only the first provider.
 */
package com.valtano.transform;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

public class JavaBuildProviderManager
{
	private List<JavaBuildProvider> _javaBuildProviders = new ArrayList<JavaBuildProvider>();

	private static JavaBuildProviderManager _singleton = null;

	/**
	 * The constructor stores itself in _singleton, so this method only has to trigger
	 * construction.
	 */
	private static JavaBuildProviderManager getInstance()
	{
		if (_singleton == null)
		{
			new JavaBuildProviderManager();
		}
		return (_singleton);
	}

	public static void build(IProgressMonitor monitor) throws Exception
	{
		getInstance().buildInternal(monitor);
	}

	public static File getSystemRoutinesJarFile()
	{
		return (getInstance().getSystemRoutinesJarFileInternal());
	}

	private JavaBuildProviderManager()
	{
		_singleton = this;
		IExtensionRegistry registry = Platform.getExtensionRegistry();

		IExtensionPoint point = registry
			.getExtensionPoint("com.valtano.transform.runtime.javaBuildProviderExtension");

		// If the extension point is not registered, the list stays empty. Then build does nothing
		// and the jar lookup returns null.
		if (point == null)
		{
			return;
		}

		try
		{
			IExtension[] extensions = point.getExtensions();
			for (IExtension ext : extensions)
			{
				IConfigurationElement[] configurableElements = ext.getConfigurationElements();
				for (IConfigurationElement configElement : configurableElements)
				{
					String configElementName = configElement.getName();

					if ("javaBuildProvider".equals(configElementName))
					{
						// The object is built from the element's "class" attribute. Anything that
						// does not implement JavaBuildProvider is dropped without an error.
						Object instance = configElement.createExecutableExtension("class");
						if (instance instanceof JavaBuildProvider)
						{
							_javaBuildProviders.add((JavaBuildProvider)instance);
						}
					}
				}
			}
		}
		catch (CoreException e)
		{
			throw new RuntimeException(e);
		}
	}

	private void buildInternal(IProgressMonitor monitor) throws Exception
	{
		for (JavaBuildProvider c : _javaBuildProviders)
		{
			// Cancellation is checked before each provider starts, so a provider that is already
			// running finishes its build.
			if (monitor.isCanceled())
			{
				break;
			}
			c.build(monitor);
		}
	}

	private File getSystemRoutinesJarFileInternal()
	{
		// Only the first registered provider is asked. The result is null when no provider was
		// loaded.
		return (_javaBuildProviders.size() > 0 ? _javaBuildProviders.get(0)
			.getSystemRoutinesJarFile() : null);
	}
}
