/*
 * Supplies one process-wide DSQLExpressionGeneratorProvider found through the Eclipse extension
 * registry. The first call to get() runs create() once, wraps the result in a cached manager
 * instance and returns the provider from that instance. Later calls return the same provider,
 * which may be null.
 */
package com.valtano.transform;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class DSQLExpressionGeneratorProviderManager
{
    private final DSQLExpressionGeneratorProvider _dsqlExpressionGenerator;

    /**
     * Created on the first get() call; the instance is kept even when no provider was found, so
     * the registry is searched only once.
     */
    private static DSQLExpressionGeneratorProviderManager _singleton = null;

    private static DSQLExpressionGeneratorProviderManager getInstance()
    {
        if (_singleton == null)
        {
            _singleton = new DSQLExpressionGeneratorProviderManager(create());
        }
        return _singleton;
    }

    /** Do not call this method directly. Use DSQLExpressionGeneratorProviderManager.get() */
    public DSQLExpressionGeneratorProviderManager(DSQLExpressionGeneratorProvider dsqlExpressionGenerator)
    {
        _dsqlExpressionGenerator = dsqlExpressionGenerator;
    }

    public static DSQLExpressionGeneratorProvider get()
    {
        return getInstance()._dsqlExpressionGenerator;
    }

    /**
     * Returns the first configuration element named dsqlExpressionProviderGenerator whose "class"
     * attribute creates a DSQLExpressionGeneratorProvider, skipping any other element or instance.
     * The result is null when the extension point is absent or nothing matches. A CoreException
     * from creating an instance is rethrown as an unchecked exception.
     */
    private static DSQLExpressionGeneratorProvider create()
    {

        final IExtensionRegistry registry = Platform.getExtensionRegistry();
        final IExtensionPoint point = registry
                .getExtensionPoint("com.valtano.transform.runtime.dsqlExpressionGeneratorProviderExtension"); //$NON-NLS-1$
        if (point == null)
        {
            return null;
        }
        try
        {
            final IExtension[] extensions = point.getExtensions();
            for (final IExtension ext : extensions)
            {
                final IConfigurationElement[] configurableElements = ext.getConfigurationElements();
                for (final IConfigurationElement configElement : configurableElements)
                {
                    final String configElementName = configElement.getName();
                    if ("dsqlExpressionProviderGenerator".equals(configElementName)) //$NON-NLS-1$
                    {
                        final Object instance = configElement.createExecutableExtension("class"); //$NON-NLS-1$
                        if (instance instanceof DSQLExpressionGeneratorProvider)
                        {
                            return (DSQLExpressionGeneratorProvider) instance;
                        }
                    }
                }
            }
        }
        catch (final CoreException e)
        {
            throw new RuntimeException(e);
        }
        return null;
    }
}
