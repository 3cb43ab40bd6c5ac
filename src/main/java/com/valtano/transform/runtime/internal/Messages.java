/*
 * Uses Eclipse NLS: the static initializer loads the bundle and fills each public static String
 * field with the property of the same name.
 */
package com.valtano.transform.runtime.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.valtano.transform.runtime.internal.messages"; //$NON-NLS-1$

	public static String StreamingReaderImpl_Element_A;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
