package com.valtano.base.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The editor id providers contributed to the extension point EXTENSION_POINT, by node type: each
 * element "editorIdProvider" has a "class" (an EditorIdProvider) and a "nodeType" (a type number).
 * Read once, on first use.
 */
public class EditorIdProviderExtensionManager
{
    private static final Logger _log = LoggerFactory.getLogger(EditorIdProviderExtensionManager.class);

    public static final String EXTENSION_POINT = "com.valtano.transform.runtime.editorIdProviderExtension"; //$NON-NLS-1$

    public static final String ELEMENT = "editorIdProvider"; //$NON-NLS-1$

    private static EditorIdProviderExtensionManager _instance;

    private final Map<Integer, List<EditorIdProvider>> _providers = new HashMap<>();

    public static synchronized EditorIdProviderExtensionManager getInstance()
    {
        if (_instance == null)
            _instance = new EditorIdProviderExtensionManager();
        return _instance;
    }

    private EditorIdProviderExtensionManager()
    {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        if (registry == null)
            return;
        for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT))
        {
            if (!ELEMENT.equals(element.getName()))
                continue;
            try
            {
                int nodeType = Integer.parseInt(element.getAttribute("nodeType")); //$NON-NLS-1$
                Object provider = element.createExecutableExtension("class"); //$NON-NLS-1$
                if (provider instanceof EditorIdProvider)
                    _providers.computeIfAbsent(nodeType, k -> new ArrayList<>()).add((EditorIdProvider)provider);
            }
            catch (CoreException | NumberFormatException e)
            {
                _log.error("Editor id provider of " + element.getContributor().getName(), e); //$NON-NLS-1$
            }
        }
    }

    /** The providers for the node type, in contribution order; empty if there are none */
    public List<EditorIdProvider> getEditorIdProviders(int nodeType)
    {
        return _providers.getOrDefault(nodeType, new ArrayList<>());
    }
}
