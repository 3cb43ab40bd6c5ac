// Stand-in for the maker's IO library (org.talend.transform.io), which can't be had; written from this project's callers.
package org.talend.transform.io;

/**
 * Names, for one representation, the factory classes that create its reader and writer.
 * Registered through the extension point com.valtano.transform.runtime.repConfigProviderExtension.
 */
public interface RepSaxFactoryProvider {

    String getRepName();

    String getReaderFactoryClassName();

    String getWriterFactoryClassName();
}
