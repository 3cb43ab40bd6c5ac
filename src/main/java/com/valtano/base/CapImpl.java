package com.valtano.base;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * The data of one product edition, filled in by the application's subclass. The functions
 * allowed are one bit mask per category in _functions.
 */
public abstract class CapImpl implements Cap, IProduct
{
    public String _id;

    public String _name;

    public String _abbrevName;

    public String _description;

    public String _application;

    /** Symbolic name of the bundle that defines the product */
    public String _bundle;

    public String _categoryId;

    public String _docPluginId;

    public String _helpBase;

    public String _helpHomePage;

    public String _helpTocFile;

    /** The project to show first, or null */
    public String _initialProject;

    public Properties _properties;

    public int[] _functions;

    public ArrayList<URL> _provisioningRepositories;

    public abstract void setEdition(int edition);

    @Override
    public abstract List getProductPlugins();

    @Override
    public abstract List getToLoadDataPlugins();

    @Override
    public boolean hasCapability(int category, int function)
    {
        return (_functions[category] & function) != 0;
    }

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    public String getAbbrevName()
    {
        return _abbrevName;
    }

    @Override
    public String getDescription()
    {
        return _description;
    }

    @Override
    public String getApplication()
    {
        return _application;
    }

    @Override
    public Bundle getDefiningBundle()
    {
        return _bundle == null ? null : Platform.getBundle(_bundle);
    }

    @Override
    public String getProperty(String key)
    {
        return _properties == null ? null : _properties.getProperty(key);
    }

    public String getCategoryId()
    {
        return _categoryId;
    }

    /** The name of the product's category: the product's name */
    public String getCategoryName()
    {
        return _name;
    }

    /** The vendor of the defining bundle, or null */
    public String getCompanyName()
    {
        Bundle bundle = getDefiningBundle();
        return bundle == null ? null : bundle.getHeaders().get("Bundle-Vendor"); //$NON-NLS-1$
    }

    @Override
    public String getDocPluginId()
    {
        return _docPluginId;
    }

    public String getHelpHomePage()
    {
        return _helpHomePage;
    }

    public String getHelpTocFile()
    {
        return _helpTocFile;
    }

    /** The help reference of a topic: /docPluginId/helpBase/topicId */
    public String mangleHelpTopicId(String topicId)
    {
        return "/" + _docPluginId + "/" + (_helpBase == null ? "" : _helpBase) + topicId; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public String getInitialProject()
    {
        return _initialProject;
    }

    public URL[] getProvisioningRepositories()
    {
        return _provisioningRepositories == null ? new URL[0]
            : _provisioningRepositories.toArray(new URL[0]);
    }
}
