/*
 * Builds a lazily created, process-wide registry of representation providers from the Eclipse
 * extension point and answers factory-class lookups against it. getInstance constructs the manager
 * on first call. The constructor publishes the instance, then scans each extension's
 * repConfigProvider elements, creates the class named by each one and files it into one of two
 * lists. Lookups try the RepSaxFactoryProvider list by case-insensitive name first, then ask each
 * RepConfigProvider in turn. Both lists are filled only during construction, and a failed load
 * discards the instance so the next getInstance call rescans the registry.
 */
package com.valtano.transform.rep.config;

import com.valtano.transform.runtime.rep.RepRuntime;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.talend.transform.io.RepSaxFactoryProvider;
import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.RepConfigBase;

/**
 * Loads RepSaxFactoryProvider and RepConfigProvider extensions from the Eclipse extension registry
 * once, then maps a runtime's rep type name to reader or writer factory class names (the
 * RepSaxFactoryProviders first, then the first RepConfigProvider that knows the runtime).
 */
public class RepConfigExtensionManager {

    public static final String REP_CONFIG_PROVIDER_EXTENSION_POINT = "com.valtano.transform.runtime.repConfigProviderExtension";
    public static final String REP_CONFIG_PROVIDER_EXTENSION_POINT_CONFIGURABLE_ELEMENT = "repConfigProvider";

    public static final String ATTRIBUTE_CLASS = "class";

    /**
     * Set by the constructor itself, not by getInstance; it stays null after a failed load.
     */
    private static RepConfigExtensionManager singleton = null;

    /**
     * Created on first use through getRepConfigProviders, so it is never read directly; it holds
     * providers in registry order.
     */
    private List<RepSaxFactoryProvider> repConfigProviders;

    /** The project's own providers (plugin.xml registers one per representation) */
    private final List<RepConfigProvider> configProviders = new ArrayList<RepConfigProvider>();

    /**
     * The constructor assigns singleton as a side effect, so the result of new is not needed here.
     */
    public static RepConfigExtensionManager getInstance() {
        if (singleton == null) {
            new RepConfigExtensionManager();
        }
        return singleton;
    }

    private RepConfigExtensionManager() {
        // Published before scanning so the instance exists while extensions are created; it is
        // reset below if scanning throws.
        RepConfigExtensionManager.singleton = this;
        try {
            initializeExtension();
        } catch (RuntimeException e) {
            RepConfigExtensionManager.singleton = null;
            throw e;
        }
    }

    private void initializeExtension() {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint(REP_CONFIG_PROVIDER_EXTENSION_POINT);
       // With no extension point registered, both lists stay empty and every factory lookup ends
       // in UnsupportedRepException.
       if (point ==  null) return;
        
        IExtension[] extensions = point.getExtensions();
        for (IExtension ext : extensions) {
            IConfigurationElement[] configurableElements = ext.getConfigurationElements();

            for (IConfigurationElement configElement : configurableElements) {
                String configElementName = configElement.getName();

                // Other element names in the same extension are ignored without creating anything.
                if (REP_CONFIG_PROVIDER_EXTENSION_POINT_CONFIGURABLE_ELEMENT.equals(configElementName)) {
                    try {
                        Object instance = configElement.createExecutableExtension(ATTRIBUTE_CLASS);
                        // Elements whose class implements neither interface are skipped
                        // silently.
                        if (instance instanceof RepSaxFactoryProvider) { 
                            getRepConfigProviders().add((RepSaxFactoryProvider) instance); 
                        } else if (instance instanceof RepConfigProvider) {
                            configProviders.add((RepConfigProvider) instance);
                        }
                    } catch (CoreException e) {
                        // A class that cannot be created aborts the whole load; the constructor
                        // then clears singleton and rethrows.
                        throw new RuntimeException("Error Loading Rep SaxFactory Provider Extension", e);
                    }
                   
                }
            }
        }

    }
    
    private List<RepSaxFactoryProvider> getRepConfigProviders() {
        if (repConfigProviders == null) {
            repConfigProviders = new ArrayList<RepSaxFactoryProvider>();
        }
        return repConfigProviders;
    }


    /**
     * Consults only the runtime's own config, not the loaded providers; it is true exactly when
     * getRepConfig would return without throwing.
     */
    public boolean hasRepConfig(RepRuntime repRuntime) throws UnsupportedRepException {
        if (repRuntime.getRepConfig() != null) {
            return true;
        }
        return false;
    }

    public RepConfigBase getRepConfig(RepRuntime repRuntime) throws UnsupportedRepException {
        RepConfigBase repConfig = repRuntime.getRepConfig();
        if (repConfig != null) {
            return repConfig;
        }
        throw new UnsupportedRepException(repRuntime);
    }

    /**
     * Any Direction constant other than INPUT or OUTPUT yields null rather than an exception.
     */
    public String getFactoryClassName(RepRuntime repRuntime, Direction direction) throws UnsupportedRepException {
        switch (direction) {
        case INPUT:
            return getReaderFactoryClassName(repRuntime);
        case OUTPUT:
            return getWriterFactoryClassName(repRuntime);
        default:
            return null;
        }
    }

    /**
     * The name match ignores case, so a provider named csv answers for a rep type named CSV. The
     * first matching RepSaxFactoryProvider wins even over the RepConfigProviders; among those, a
     * null answer means not handled and the next one is asked.
     */
    public String getReaderFactoryClassName(RepRuntime repRuntime) throws UnsupportedRepException {
        for (RepSaxFactoryProvider repProvider : getRepConfigProviders()) {
            if (repProvider.getRepName().equalsIgnoreCase(repRuntime.getRepType().getName())) {
                return repProvider.getReaderFactoryClassName();
            }
        }
        for (RepConfigProvider provider : configProviders) {
            String name = provider.getReaderFactoryClassName(repRuntime);
            if (name != null) {
                return name;
            }
        }
        throw new UnsupportedRepException(repRuntime);
    }

    /**
     * Same search order as the reader lookup, returning the writer factory class name instead.
     */
    public String getWriterFactoryClassName(RepRuntime repRuntime) throws UnsupportedRepException {
        for (RepSaxFactoryProvider repProvider : getRepConfigProviders()) {
            if (repProvider.getRepName().equalsIgnoreCase(repRuntime.getRepType().getName())) {
                return repProvider.getWriterFactoryClassName();
            }
        }
        for (RepConfigProvider provider : configProviders) {
            String name = provider.getWriterFactoryClassName(repRuntime);
            if (name != null) {
                return name;
            }
        }
        throw new UnsupportedRepException(repRuntime);
    }


}
