/*
 * Holds localized strings for the exporters; the static block fills each public static field from
 * the messages bundle by its name.
 */
package com.valtano.transform.ioconfig;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.valtano.transform.ioconfig.messages"; //$NON-NLS-1$
	public static String IOConfigExporter_addConfig_err;
	public static String MapIOConfigExporter_xQueryGenerationFailed;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
