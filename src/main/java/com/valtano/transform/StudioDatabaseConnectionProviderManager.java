/*
 * Gathers database connection definitions from every provider registered on a platform extension
 * point and merges them into one list. The static getAllConnections builds the singleton lazily on
 * first use. The constructor scans the extension registry once and keeps each provider it
 * instantiates. Later calls ask those cached providers again for fresh lists. If the extension
 * point is absent, the provider list stays empty and an empty list is returned.
 */
package com.valtano.transform;

import com.valtano.transform.db.DatabaseNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class StudioDatabaseConnectionProviderManager {

	private List<StudioDatabaseConnectionProvider> _studioDatabaseConnectionProviders = new ArrayList<StudioDatabaseConnectionProvider>();

	private static StudioDatabaseConnectionProviderManager _singleton = null;

	private static StudioDatabaseConnectionProviderManager getInstance() {
		if (_singleton == null) {
			// The result is discarded because the constructor itself assigns _singleton; without
			// that assignment getInstance would return null.
			new StudioDatabaseConnectionProviderManager();
		}
		return _singleton;
	}

	public static List<DatabaseNode> getAllConnections() throws Exception {
		return getInstance().getAllConnectionInternal();
	}

	private StudioDatabaseConnectionProviderManager() {
		_singleton = this;
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry
				.getExtensionPoint("com.valtano.transform.runtime.studioDatabaseConnectionProviderExtension");
		if (point == null)
			return;

		// Only configuration elements with this name are treated as providers; other elements in
		// the same extension are skipped.
		final String PROVIDER_CLASS = "studioDatabaseConnectionProvider";

		try {
			IExtension[] extensions = point.getExtensions();
			for (IExtension ext : extensions) {
				IConfigurationElement[] configurableElements = ext
						.getConfigurationElements();
				for (IConfigurationElement configElement : configurableElements) {
					String configElementName = configElement.getName();
					if (PROVIDER_CLASS.equals(configElementName)) {
						Object instance = configElement
								.createExecutableExtension("class");
						// Instances of any other type are dropped silently rather than failing the
						// scan.
						if (instance instanceof StudioDatabaseConnectionProvider) {
							_studioDatabaseConnectionProviders
									.add((StudioDatabaseConnectionProvider) instance);
						}
					}
				}
			}
		} catch (CoreException e) {
			// A provider class that cannot be created aborts construction with an unchecked
			// exception, so _singleton is already set but holds the providers gathered up to that
			// point.
			throw new RuntimeException(e);
		}
	}

	private List<DatabaseNode> getAllConnectionInternal() throws Exception {
		List<DatabaseNode> result = new ArrayList<DatabaseNode>();
		for (StudioDatabaseConnectionProvider c : _studioDatabaseConnectionProviders) {
			List<DatabaseNode> connectionList = c.getAllConnection();
			// A provider returning null contributes nothing instead of failing the merge.
			if (connectionList != null) {
				result.addAll(connectionList);
			}
		}
		return result;
	}
}
