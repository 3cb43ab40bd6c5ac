/*
 * Loads password encryption providers from a plugin extension point the first time a static
 * encrypt or decrypt call is made, and keeps them in one shared instance. The private constructor
 * publishes itself as that instance, reads every extension, and instantiates each
 * encryptionServiceProvider element's class. Later calls reuse the loaded list. Encrypt and
 * decrypt hand the password to each provider in registration order and return the last provider's
 * answer.
 */
package com.valtano.transform;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Manages the encryption service providers found in the runtime
 */
public class EncryptionServiceProviderManager
{

    private List<EncryptionServiceProvider> _encryptionServiceProviders =
        new ArrayList<EncryptionServiceProvider>();

    private static EncryptionServiceProviderManager _singleton = null;

    private static EncryptionServiceProviderManager getInstance()
    {
        // The constructor assigns _singleton itself, so the created object is not stored here and
        // the field is read back afterwards.
        if (_singleton == null)
        {
            new EncryptionServiceProviderManager();
        }

        return _singleton;
    }

    public static String getDecryptedPassword(String password) throws Exception
    {
        return getInstance().decryptPassword(password);
    }

    public static String getEncryptedPassword(String password) throws Exception
    {
        return getInstance().encryptPassword(password);
    }

    /**
     * Loads the providers registered at the extension point. Throws a RuntimeException if a
     * provider cannot be created.
     */
    private EncryptionServiceProviderManager()
    {
        // The singleton is published before any provider loads, and is cleared again if loading
        // fails.
        _singleton = this;
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point =
            registry
                .getExtensionPoint("com.valtano.transform.runtime.encryptionServiceProviderExtension"); //$NON-NLS-1$

        // With no extension point the provider list stays empty, so both operations return the
        // input password unchanged.
        if (point == null)
            return;

        try
        {
            IExtension[] extensions = point.getExtensions();

            for (IExtension ext : extensions)
            {
                IConfigurationElement[] configurableElements = ext.getConfigurationElements();

                for (IConfigurationElement configElement : configurableElements)
                {
                    String configElementName = configElement.getName();

                    if ("encryptionServiceProvider".equals(configElementName)) //$NON-NLS-1$
                    {
                        Object instance = configElement.createExecutableExtension("class"); //$NON-NLS-1$
                        // A created class that does not implement EncryptionServiceProvider is
                        // skipped without an error.
                        if (instance instanceof EncryptionServiceProvider)
                        {
                            _encryptionServiceProviders.add((EncryptionServiceProvider)instance);
                        }
                    }
                }
            }
        }
        catch (CoreException e)
        {
            // Clearing the instance means the next getInstance call builds a new manager and tries
            // loading again.
            _singleton = null;
            throw new RuntimeException(e);
        }
    }

    private String decryptPassword(String password) throws Exception
    {
        String result = password;

        for (EncryptionServiceProvider e : _encryptionServiceProviders)
        {
            // Each provider gets the original password, not the previous result, so with providers
            // A then B the method returns B's output alone.
            result = e.decryptPassword(password);
        }

        return result;
    }

    private String encryptPassword(String password) throws Exception
    {
        String result = password;

        for (EncryptionServiceProvider e : _encryptionServiceProviders)
        {
            result = e.encryptPassword(password);
        }

        return result;
    }

}
