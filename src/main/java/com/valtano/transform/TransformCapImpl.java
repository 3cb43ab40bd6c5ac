/*
 * Holds the transform product's capability settings: one int bit mask of function flags per
 * category, plus lists of data plugins, expansion settings and hidden resources. The constructor
 * sizes the mask array from CAT_LAST and creates empty lists. It also registers one provisioning
 * repository. hasCapability, setCapability and anyCategoryHasCapability read and change the masks
 * with bitwise operators. The remaining getters return the stored fields directly, so callers
 * receive the live lists rather than copies.
 */
package com.valtano.transform;

import com.valtano.base.CapImpl;
import com.valtano.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TransformCapImpl extends CapImpl implements TransformCap
{
    // The function and category variables are inherited

    // These are the data plugins to load at startup
    protected List _toLoadDataPlugins;

    // These are the data plugins that are allowed to be used
    protected List _allowedDataPlugins;

    // These are plugins that are part of the product if installed
    protected List _productPlugins;

    protected int _initialMainExpandLevel;

    protected int _initialStructEditorExpandLevel;

    protected List _structDirsToExpand;

    protected List _resourcesToHide;

    protected String _defaultReposName;

    protected String _eclipseLocationSuffix;

    protected List<MapType> _mapTypes;

    /**
     * Package-private, so instances can be created only from this package or subclasses.
     */
    TransformCapImpl()
    {
        super();
        _bundle = PLUGIN_ID;

        // With CAT_LAST = 31 this allocates 32 masks, indexes 0 through 31, all starting at zero,
        // meaning no function is enabled in any category.
        _functions = new int[CAT_LAST + 1];
        _toLoadDataPlugins = new ArrayList();
        _allowedDataPlugins = new ArrayList();
        _productPlugins = new ArrayList();
        _structDirsToExpand = new ArrayList();
        _resourcesToHide = new ArrayList();
        // _mapTypes is not created here, so getMapTypes returns null until it is assigned.
        _provisioningRepositories = new ArrayList<URL>();

        _categoryId = "com.valtano.transform.category";

        try
        {
            // A fixed, well-formed address means MalformedURLException is not expected here.
            _provisioningRepositories.add(new URL("http://www.vendor.example/updates/transform"));
        }
        catch (MalformedURLException e)
        {
            Util.impossible(e);
        }
    }

    /**
     * Checks every category index from 0 to CAT_LAST and returns true on the first one with any
     * bit of function set.
     */
    public boolean anyCategoryHasCapability(int function)
    {
        for (int i = 0; i < _functions.length; i++)
        {
            if (hasCapability(i, function))
                return true;
        }
        return false;
    }

    /**
     * A category outside 0 to CAT_LAST throws ArrayIndexOutOfBoundsException. If function combines
     * several flags, one matching bit is enough to return true.
     */
    public boolean hasCapability(int category, int function)
    {
        if ((_functions[category] & function) != 0)
            return true;
        return false;
    }

    /**
     * Setting ORs the bits in and clearing ANDs with their complement, so other flags are kept.
     * For example, a mask of FUNC_HAVE_EXPR | FUNC_USE_DESCRIPTION cleared of FUNC_HAVE_EXPR
     * leaves FUNC_USE_DESCRIPTION alone.
     */
    public void setCapability(int category, int function, boolean setting)
    {
        if (setting)
        {
            _functions[category] |= function;
        }
        else
        {
            _functions[category] &= ~function;
        }
    }

    @Override
    public List getToLoadDataPlugins()
    {
        return _toLoadDataPlugins;
    }

    public List getAllowedDataPlugins()
    {
        return _allowedDataPlugins;
    }

    @Override
    public List getProductPlugins()
    {
        return _productPlugins;
    }

    @Override
    public int getInitialMainExpandLevel()
    {
        return _initialMainExpandLevel;
    }

    @Override
    public String getDefaultReposName()
    {
        return _defaultReposName;
    }

    public String getEclipseLocationSuffix()
    {
        return _eclipseLocationSuffix;
    }

    @Override
    public int getInitialStructEditorExpandLevel()
    {
        return _initialStructEditorExpandLevel;
    }

    @Override
    public List getStructDirsToExpand()
    {
        return _structDirsToExpand;
    }

    @Override
    public List getResourcesToHide()
    {
        return _resourcesToHide;
    }

    public String getEclipseLocation()
    {
        // Not used on this side
        Util.impossible("should not be used");
        return null;
    }

    @Override
    public List<MapType> getMapTypes()
    {
        return _mapTypes;
    }

    public int getEdition()
    {
        // Not used in this product
        Util.impossible();
        return 0;
    }

    @Override
    public void setEdition(int ed)
    {
        // Not used in this product
        Util.impossible();
    }

}
