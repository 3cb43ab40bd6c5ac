package com.valtano.base;

import java.util.List;

/**
 * The capabilities of a product edition: what it is called, which plugins it loads, and which
 * functions (bits) of each category (index) it allows.
 */
public interface Cap
{
    String getName();

    String getDocPluginId();

    boolean hasCapability(int category, int function);

    /** Plugins of the product that are started with the runtime */
    List getProductPlugins();

    /** Data plugins (holding projects) that are loaded into the workspace at start */
    List getToLoadDataPlugins();

    /** Patterns ("prefix.*" or names) of the data plugins that may be loaded */
    List getAllowedDataPlugins();
}
